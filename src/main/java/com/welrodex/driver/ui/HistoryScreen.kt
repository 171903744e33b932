/*
 * Shows the driver's ride history through the shared RideList, loading it once on entry. "Load
 * more" asks for historyPage + 1.
 */
package com.welrodex.driver.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun HistoryScreen(state: DriverUiState, vm: DriverViewModel, nav: NavHostController) {
    LaunchedEffect(Unit) { vm.loadHistory() }
    Page("My rides") {
        RideList(state.history, state.historyTotal, vm, nav) { vm.loadHistory(state.historyPage + 1) }
    }
}
