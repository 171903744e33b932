/*
 * Renders the password-change form and decides on every recomposition whether it may be submitted.
 * The three field values live in `MutableState` holders owned by the caller, so this function only
 * reads and writes them and never resets them. The mismatch error and the submit eligibility are
 * both recomputed from those values each time, and the result banner follows
 * `state.passwordChanged` from the view model. Submitting hands all three strings to
 * `vm.changePassword`.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrodex.driver.viewmodel.DriverUiState
import com.welrodex.driver.viewmodel.DriverViewModel

// Password-change fields + the Update button. The button is enabled only when the
// current password is filled in, the new one is 6 to 72 characters long, matches
// the confirmation and differs from the current one.
@Composable
internal fun ColumnScope.ProfilePasswordSection(
    state: DriverUiState,
    vm: DriverViewModel,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    Text("Keep your account secure with a new password.", color = Color(0xFF728197), fontSize = 12.sp)
    // The banner shows whenever the view model's flag is set, independent of what is currently
    // typed in the fields.
    if (state.passwordChanged) {
        Text("Password changed successfully.", color = Green, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
    }

    Spacer(Modifier.height(12.dp))
    OutlinedTextField(value = currentPassword.value, onValueChange = { currentPassword.value = it }, label = { Text("Current password") }, singleLine = true, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(value = newPassword.value, onValueChange = { newPassword.value = it }, label = { Text("New password") }, supportingText = { Text("At least 6 characters.") }, singleLine = true, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(4.dp))
    // An empty confirmation never counts as a mismatch, so no error shows before the user starts
    // typing. For example, new "abc123" with confirm "" shows no error, but confirm "abc12" does.
    val mismatch = confirmPassword.value.isNotEmpty() && confirmPassword.value != newPassword.value
    OutlinedTextField(value = confirmPassword.value, onValueChange = { confirmPassword.value = it }, label = { Text("Confirm new password") }, singleLine = true, modifier = Modifier.fillMaxWidth(), isError = mismatch, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), shape = RoundedCornerShape(14.dp))
    if (mismatch) Text("Passwords do not match.", color = Color(0xFFAA3434), fontSize = 12.sp)

    Spacer(Modifier.height(16.dp))
    // Length counts `String` characters. New "secret" (6) equal to the confirmation, with current
    // "old", passes. The same "secret" as the current password fails, and a 5-character or
    // 73-character value fails too.
    val newValid = newPassword.value.length in 6..72 && newPassword.value == confirmPassword.value && newPassword.value != currentPassword.value
    // The current password is only checked for being non-empty here. Its correctness is left to
    // `changePassword`.
    val canSubmit = !state.busy && currentPassword.value.isNotEmpty() && newValid
    // While `state.busy` is set, the label switches to "Updating…" and `canSubmit` is false, which
    // blocks repeated taps during the update.
    Action(
        label = if (state.busy) "Updating…" else "Update password",
        enabled = canSubmit,
        onClick = { vm.changePassword(currentPassword.value, newPassword.value, confirmPassword.value) },
    )
}
