/*
 * Collects the start location, end location and remark in remembered local state and passes them
 * as typed to vm.endDay. Empty fields are allowed. Back is the only navigation this screen
 * triggers itself.
 */
package com.welrodex.driver.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun EndDayScreen(vm: DriverViewModel, nav: NavHostController) {
    val state = vm.state.collectAsState().value
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    Page("End your day") {
        Text("Tracking stops and the day's totals are worked out by the server.")
        Field("Start location", start)
        Field("End location", end)
        Field("Remark", remark)
        // Disabled while busy, so a second tap cannot send another end-day request while the first
        // one is in flight.
        Action(if (state.busy) "Ending…" else "End day now", !state.busy) { vm.endDay(start.value, end.value, remark.value) }
        TextButton({ nav.popBackStack() }) { Text("Back") }
    }
}
