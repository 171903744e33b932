/*
 * The home screen shows the driver greeting, the vehicle, the day status pill, the GPS mode from
 * the tracker's StateFlow and any current ride. It offers actions chosen by the day's status. It
 * only reads the DriverUiState it is given; its actions navigate to other routes or call
 * vm.loadRide and vm.refresh.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.welrodex.driver.tracking.GpsMode
import com.welrodex.driver.tracking.TrackerController
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun DashboardScreen(state: DriverUiState, vm: DriverViewModel, nav: NavHostController, tracker: TrackerController) {
    val gps by tracker.status.collectAsState()
    val dashboard = state.dashboard
    Page("Hello, ${dashboard?.driverName ?: "driver"}") {
        if (state.loading) Text("Loading…")
        // Joins whichever of registration, make and model are present, for example "MH12AB1234
        // Maruti Dzire". With no assigned vehicle it falls back to the dashboard's own
        // registration number.
        Detail("Vehicle", dashboard?.assignedVehicle?.let { listOfNotNull(it.registrationNumber, it.make, it.model).joinToString(" ") } ?: dashboard?.registrationNumber)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Day status", Modifier.weight(1f), color = Color(0xFF728197), fontSize = 13.sp)
            Surface(shape = RoundedCornerShape(50), color = Blue) { DashboardDayStatus(state.day)() }
        }
        // The detail is appended only when it is not blank. GPS_TRACKING with "Last fix at …"
        // shows "Tracking · Last fix at …", and an empty detail shows just "Tracking".
        Detail("GPS", gpsLabel(gps.mode) + gps.detail.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty())
        state.activeRide?.let { ride ->
            Text("Current ride: ${ride.platform ?: "Direct"} · ${(ride.status ?: "").replace('_', ' ')}", color = Navy,
                modifier = Modifier.clickable { vm.loadRide(ride.id); nav.navigate("ride/${ride.id}") })
        }
        // Statuses are compared as literal strings. A null day, or any status other than the two
        // below, offers "Start day".
        when (state.day?.status) {
            "DAY_ACTIVE" -> {
                // "Enable GPS" appears only in the four modes where GPS is neither starting nor
                // tracking.
                if (gps.mode in listOf(GpsMode.GPS_OFF, GpsMode.PERMISSION_REQUIRED, GpsMode.LOCATION_DISABLED, GpsMode.GPS_ERROR)) Action("Enable GPS") { nav.navigate("gps") }
                Action("Book a ride", !state.busy) { nav.navigate("book") }
                Action("End day", !state.busy) { nav.navigate("end") }
            }
            "DAY_ENDED" -> Action("View day summary") { nav.navigate("summary/${state.day.sessionDate}") }
            else -> Action("Start day", !state.busy) { nav.navigate("start") }
        }
        // The refresh is wrapped in DashboardRefresh and disabled while a load runs, so reloads do
        // not overlap.
        TextButton(DashboardRefresh(vm), enabled = !state.loading) { Text("Refresh") }
    }
}
