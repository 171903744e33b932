/*
 * Shows one day's summary for the date in the route: times, rides, amounts, kilometres and
 * durations, then the kilometre and start/end sections. The only way out is a reset of navigation
 * to the dashboard.
 */
package com.welrodex.driver.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun SummaryScreen(state: DriverUiState, vm: DriverViewModel, nav: NavHostController, date: String) {
    // Keyed on date, so opening the screen with another date loads that date's summary again.
    LaunchedEffect(date) { vm.loadSummary(date) }
    // A summary already held for another session date is ignored until the requested one arrives,
    // so a stale day never shows under this title.
    val day = state.summary?.takeIf { it.sessionDate == date }
    Page("Day summary $date") {
        if (day == null) { Text(if (state.loading) "Loading…" else "No summary for this day."); return@Page }
        Detail("Status", day.status?.replace('_', ' '))
        Detail("Started", day.startTime)
        Detail("Ended", day.endTime)
        Detail("Rides", day.totalRides?.toString())
        Detail("Booking amount", day.bookingAmount?.let { "₹$it" })
        Detail("Ride KM", day.rideKm)
        Detail("Non-booking KM", day.nonBookingKm)
        Detail("Total KM", day.totalKm)
        // Integer division drops leftover seconds, so 3725 seconds shows as "62 min".
        Detail("Working time", day.workingSeconds?.let { "${it / 60} min" })
        Detail("Ride time", day.rideSeconds?.let { "${it / 60} min" })
        with(SummaryKmDetails(day)) { invoke() }
        with(SummaryStartEndDetails(day)) { invoke() }
        // popUpTo the graph root with inclusive true clears the whole back stack, so Back from the
        // dashboard cannot return into the ended day's flow.
        Action("Back to dashboard") { nav.navigate("dashboard") { popUpTo(nav.graph.id) { inclusive = true } } }
    }
}
