/*
 * Collects the booking details: the platform, the amount, and the start and end text, all held in
 * remembered local state. Platforms load once on entry. The submit button calls vm.bookRide only
 * when a platform has been resolved and no other request is busy.
 */
package com.welrodex.driver.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun BookRideScreen(vm: DriverViewModel, nav: NavHostController) {
    val state = vm.state.collectAsState().value
    LaunchedEffect(Unit) { vm.loadPlatforms() }
    val menuOpen = remember { mutableStateOf(false) }
    val platformId = remember { mutableStateOf<Long?>(null) }
    val amount = remember { mutableStateOf("") }
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    // The picked platform, else the default one.
    val platform = state.platforms.firstOrNull { it.id == platformId.value } ?: state.platforms.firstOrNull { it.isDefault }
    Page("Book a ride") {
        // Hands the menu-open flag, the picked id and the amount states to BookRidePlatformFields,
        // so a change made there updates platformId and amount here.
        with(BookRidePlatformFields(state, menuOpen, platform, platformId, amount)) { invoke() }
        Field("Start location", start)
        Field("End location", end)
        // The button is disabled while platform is null, for example when no platform is picked
        // and none is marked default. That is what makes the platform!! below hold.
        Action(if (state.busy) "Booking…" else "Book ride", !state.busy && platform != null) {
            vm.bookRide(amount.value, platform!!.id, start.value, end.value)
        }
        TextButton({ nav.popBackStack() }) { Text("Back") }
    }
}
