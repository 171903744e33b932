/*
 * Shows only state.ride. Opening this route without loadRide having run gives the empty message,
 * or the loading message while a load is under way. The amount, source and timing panels are drawn
 * first, and a single action button follows.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.welrodex.driver.tracking.TrackerController
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

/** The ride held in state: its amount, source, timing, and the start or end action its status allows. */
@Composable
fun RideScreen(vm: DriverViewModel, state: DriverUiState, tracker: TrackerController, nav: NavHostController) {
    val ride = state.ride
    Page("Ride") {
        // return@Page leaves the column lambda early, so no panel or button is drawn without a
        // ride.
        if (ride == null) { Text(if (state.loading) "Loading ride…" else "No ride selected."); return@Page }
        RideAmountPanel(ride)
        Column(Modifier.padding(vertical = 10.dp)) {
            RideSourceDetails(ride)
            RideTimingAndActions(ride, tracker, nav)
        }
        // Only BOOKED and RIDE_ACTIVE get a button; any other status shows the details with no
        // action.
        when (ride.status) {
            "BOOKED" -> Action(if (state.busy) "Starting…" else "Start ride", !state.busy) { vm.startRide(ride.id) }
            "RIDE_ACTIVE" -> Action(if (state.busy) "Ending…" else "End ride", !state.busy) { vm.endRide(ride.id) }
        }
    }
}
