/*
 * Takes the driver through three gates in order: the fine location permission, then device
 * location services, then starting tracking. Both checks query the tracker during composition
 * rather than being cached, so the buttons follow the device's current state. Tracking starts
 * either right after the permission is granted or from "Start tracking". "Start tracking" is
 * enabled only while the day is DAY_ACTIVE, and it also refreshes the view model and returns to
 * the previous screen.
 */
package com.welrodex.driver.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavHostController
import com.welrodex.driver.tracking.TrackerController
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

/** Asks for precise location, points to the location settings, then starts tracking the day. */
@Composable
fun GpsEnableScreen(vm: DriverViewModel, nav: NavHostController, tracker: TrackerController, state: DriverUiState) {
    // The cast requires the screen to be hosted directly by an Activity. The tracker calls and the
    // settings intent need that activity.
    val activity = LocalContext.current as Activity
    val gps by tracker.status.collectAsState()
    // Read on every resume, so a permission or setting changed elsewhere shows on return.
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
    // Granting starts tracking at once through startIfAllowed. A denial does nothing, so "Allow
    // location" stays on screen.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) tracker.startIfAllowed(activity) }
    Page("Live location") {
        val granted = tracker.permissionGranted()
        val enabled = tracker.locationEnabled()
        Text("Your working day is tracked by GPS while it is active.")
        Detail("Location permission", if (granted) "Granted" else "Not granted")
        Detail("Location services", if (enabled) "On" else "Off")
        Detail("GPS", gpsLabel(gps.mode))
        when {
            // Fine rather than coarse location is requested because the service asks the GPS
            // provider.
            !granted -> Action("Allow location") { ask.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
            // Opens the system location settings without waiting for a result; the resume read
            // above picks up the change when the driver returns.
            !enabled -> Action("Open location settings") { activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            else -> Action("Start tracking", state.day?.status == "DAY_ACTIVE") { tracker.retry(activity); vm.refresh(); nav.popBackStack() }
        }
    }
}
