/*
 * Lists the assigned rides through the shared RideList. "Load more" asks for the page after
 * state.assignedPage.
 */
package com.welrodex.driver.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun AssignedRidesScreen(vm: DriverViewModel, nav: NavHostController, state: DriverUiState) {
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadAssignedRides() }
    Page("Assigned rides") {
        RideList(state.assignedRides, state.assignedTotal, vm, nav) { vm.loadAssignedRides(state.assignedPage + 1) }
    }
}
