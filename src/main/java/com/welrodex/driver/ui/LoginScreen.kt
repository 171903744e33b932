/*
 * Only collects input: the name, email and password go to the onRegister or onLogin callbacks, and
 * the caller handles the outcome. A single saved flag switches between the two modes. The email
 * and password fields are shared, so switching modes keeps what was typed.
 */
package com.welrodex.driver.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/** Sign in, or create a driver account; a button sends only when every field is filled. */
@Composable
fun LoginScreen(onRegister: (String, String, String) -> Unit, onLogin: (String, String) -> Unit) {
    // rememberSaveable keeps the mode and all field text, including the password, across rotation
    // and activity recreation.
    val registering = rememberSaveable { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    Page(if (registering.value) "Create driver account" else "Driver sign in") {
        if (registering.value) Field("Name", name)
        Field("Email", email)
        Field("Password", password, secret = true)
        // Email and name must be non-blank, but the password only has to be non-empty, so a
        // password of spaces passes. In register mode a blank name disables the button.
        val filled = email.value.isNotBlank() && password.value.isNotEmpty() && (!registering.value || name.value.isNotBlank())
        if (registering.value) {
            Action("Register", filled) { onRegister(name.value, email.value, password.value) }
            // Going back to sign-in hides the name field but keeps its saved text.
            TextButton({ registering.value = false }) { Text("I have an account") }
        } else {
            Action("Sign in", filled) { onLogin(email.value, password.value) }
            TextButton({ registering.value = true }) { Text("Create an account") }
        }
    }
}
