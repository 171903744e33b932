/*
 * Confirms the start of the working day. The button calls vm.startDay and is relabelled and
 * disabled while busy; Back pops the route. It collects the view model's state itself rather than
 * receiving it.
 */
package com.welrodex.driver.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavHostController
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun StartDayScreen(vm: DriverViewModel, nav: NavHostController) {
    val state = vm.state.collectAsState().value
    Page("Start your day") {
        Text("Starting the day begins GPS tracking of your working hours and rides.")
        Action(if (state.busy) "Starting…" else "Start day now", !state.busy) { vm.startDay() }
        TextButton({ nav.popBackStack() }) { Text("Back") }
    }
}
