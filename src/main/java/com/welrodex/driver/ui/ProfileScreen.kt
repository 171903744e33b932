/*
 * Shows the loaded profile's driver, company and vehicle. Password change and app information are
 * delegated to two sections, while the logout confirmation dialog stays on this screen. The
 * profile loads once on entry, and until it arrives every row shows a dash.
 */
package com.welrodex.driver.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

@Composable
fun ProfileScreen(state: DriverUiState, vm: DriverViewModel) {
    LaunchedEffect(Unit) { vm.loadProfile() }
    // The three password field states live here and are passed down, so they keep their text while
    // ProfilePasswordSection recomposes.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // This flag is handed to ProfileAppInfoSection; while it is true, the dialog below is shown.
    val confirmLogout = remember { mutableStateOf(false) }
    val profile = state.profile
    Page("Profile") {
        Detail("Name", profile?.driver?.name)
        Detail("Email", profile?.driver?.email)
        Detail("Mobile", profile?.driver?.mobile)
        Detail("Company", profile?.company?.name)
        val vehicle = profile?.vehicle
        Detail("Vehicle", vehicle?.registrationNumber)
        // A vehicle with neither make nor model gives an empty string rather than null, so the row
        // shows blank instead of a dash.
        Detail("Make and model", vehicle?.let { listOfNotNull(it.make, it.model).joinToString(" ") })
        Detail("Vehicle type", vehicle?.vehicleType)
        Detail("Odometer", vehicle?.currentOdometer)
        Text("Change password", color = Navy)
        ProfilePasswordSection(state, vm, current, next, confirm)
        ProfileAppInfoSection(state, confirmLogout)
    }
    // The dialog sits outside Page, so it overlays the screen instead of scrolling with the
    // column. Confirming closes it before calling vm.logout.
    if (confirmLogout.value) AlertDialog(
        onDismissRequest = { confirmLogout.value = false },
        title = { Text("Log out?") },
        text = { Text("GPS tracking stops and you will need to sign in again.") },
        confirmButton = { TextButton({ confirmLogout.value = false; vm.logout() }) { Text("Yes, log out") } },
        dismissButton = { TextButton({ confirmLogout.value = false }) { Text("Cancel") } },
    )
}
