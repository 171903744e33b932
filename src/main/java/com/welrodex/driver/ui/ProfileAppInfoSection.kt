/*
 * Shows fixed app name and version rows, plus a server row that reads "Connected" only when
 * `state.dashboard` is non-null, followed by a full-width logout button. The button does not log
 * out itself. It only sets the caller-owned `confirmLogout` flag, so the caller must watch that
 * flag and run the confirmation and logout.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrodex.driver.viewmodel.DriverUiState

// Read-only app info rows (via the shared [Detail]) plus the full-width button
// that asks for confirmation before logging out.
@Composable
internal fun ColumnScope.ProfileAppInfoSection(
    state: DriverUiState,
    confirmLogout: MutableState<Boolean>,
) {
    Detail("App", "Fleet Driver")
    Detail("Version", "1.0.0")
    // The status comes only from whether a dashboard is loaded, not from a separate connectivity
    // check.
    Detail("Server", if (state.dashboard != null) "Connected" else "Not connected")

    Spacer(Modifier.height(14.dp))
    // Disabled while `state.busy`, so the confirmation cannot be opened during an ongoing
    // operation.
    OutlinedButton(
        onClick = { confirmLogout.value = true },
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Text("Log out", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}
