/*
 * Adds timing, distance and fare rows for a ride, then, while the ride is RIDE_ACTIVE, a GPS
 * tracking row driven by the tracker's status flow. When that status reports a permission,
 * location-setting or GPS error, it also offers a button that navigates to the dashboard route.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController

import com.welrodex.driver.data.model.RideData
import com.welrodex.driver.tracking.GpsMode
import com.welrodex.driver.tracking.TrackerController

@Composable
fun ColumnScope.RideTimingAndActions(ride: RideData, tracker: TrackerController, nav: NavHostController){
    Detail("Booked at", ride.createdAt); Detail("Started at", ride.startTime); Detail("Ended at", ride.endTime); Detail("Duration", ride.durationSeconds?.let{"${it/60} min"})
    Detail("Ride KM", ride.rideKm); Detail("Rate / KM", ride.perKmRate?.let{"₹$it"}); Detail("KM-based amount", ride.kmBasedAmount?.let{"₹$it"})
    // Collecting the status as state recomposes these rows whenever the tracker reports a new
    // mode.
    val gps by tracker.status.collectAsState()
    if(ride.status=="RIDE_ACTIVE") Detail("GPS tracking", gpsLabel(gps.mode))
    if(ride.status=="RIDE_ACTIVE" && gps.mode in listOf(GpsMode.PERMISSION_REQUIRED, GpsMode.LOCATION_DISABLED, GpsMode.GPS_ERROR)) TextButton({nav.navigate("dashboard")}){Text("Recheck live location")}
}
