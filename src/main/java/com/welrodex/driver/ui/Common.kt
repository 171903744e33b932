/*
 * These are the shared building blocks of the driver screens: a scrolling titled page, label-value
 * rows, full-width buttons, one-line text fields, a ride list and GPS mode labels, all using the
 * three brand colours. Screens call them inside Page's ColumnScope lambda. RideList connects a tap
 * on a ride to vm.loadRide followed by navigation to ride/{id}.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.welrodex.driver.data.model.RideData
import com.welrodex.driver.tracking.GpsMode
import com.welrodex.driver.viewmodel.DriverViewModel

/**
 * Colours are ARGB hex values; the leading 0xFF makes each one fully opaque.
 */
val Navy = Color(0xFF0B2545)
val Blue = Color(0xFF1556C0)
val Green = Color(0xFF1E7D45)

/** A screen's scrolling column under its title. */
@Composable
fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before padding, so the 18 dp inset sits inside the scrolled area
    // and moves with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
        Text(title, color = Navy, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        content()
    }
}

/** One labelled value; a missing value shows a dash. */
@Composable
fun Detail(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        // The label takes all the spare width, which pushes the value against the row's right
        // edge.
        Text(label, Modifier.weight(1f), color = Color(0xFF728197), fontSize = 13.sp)
        Text(value ?: "—", color = Navy, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Blue),
    ) { Text(label, fontWeight = FontWeight.SemiBold) }
}

/** The ride's status inside its pill. */
@Composable
fun RideStatusText(ride: RideData) {
    // Underscores become spaces, so "RIDE_ACTIVE" shows as "RIDE ACTIVE"; a null status shows
    // "UNKNOWN".
    Text((ride.status ?: "UNKNOWN").replace('_', ' '), Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, fontSize = 11.sp)
}

/**
 * The when covers every GpsMode with no else branch, so adding a mode fails to compile until it
 * has a label.
 */
fun gpsLabel(mode: GpsMode): String = when (mode) {
    GpsMode.GPS_OFF -> "GPS off"
    GpsMode.PERMISSION_REQUIRED -> "Location permission required"
    GpsMode.LOCATION_DISABLED -> "Location services off"
    GpsMode.GPS_ERROR -> "GPS error"
    GpsMode.GPS_STARTING -> "Starting GPS"
    GpsMode.GPS_TRACKING -> "Tracking"
}

/** A page of rides; a tap loads the ride and opens it, "Load more" asks for the next page. */
@Composable
fun RideList(rides: List<RideData>, total: Int, vm: DriverViewModel, nav: NavHostController, loadMore: () -> Unit) {
    // On an empty list only the placeholder shows. "Load more" can still appear if total is above
    // zero.
    if (rides.isEmpty()) Text("No rides yet.", color = Color(0xFF728197))
    rides.forEach { ride ->
        Column(Modifier.fillMaxWidth().clickable { vm.loadRide(ride.id); nav.navigate("ride/${ride.id}") }.padding(vertical = 8.dp)) {
            // A null platform shows as "Direct", and a null status shows as an empty string here
            // rather than "UNKNOWN".
            Text("${ride.platform ?: "Direct"} · ${(ride.status ?: "").replace('_', ' ')}", color = Navy, fontWeight = FontWeight.SemiBold)
            // A null amount shows as ₹0.00, and a missing start or end location shows a dash.
            Text("${ride.startLocation ?: "—"} → ${ride.endLocation ?: "—"} · ₹${ride.bookingAmount ?: "0.00"}", color = Color(0xFF728197), fontSize = 13.sp)
        }
        HorizontalDivider()
    }
    // The button appears while fewer rides are loaded than the server's total. With 20 of 45
    // loaded it shows; at 45 of 45 it is gone.
    if (rides.size < total) TextButton(loadMore) { Text("Load more") }
}

/** A labelled one-line text field. */
@Composable
fun Field(label: String, value: MutableState<String>, secret: Boolean = false) {
    // The caller owns the MutableState; each keystroke is written back into it, so the caller
    // reads the current text directly.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
