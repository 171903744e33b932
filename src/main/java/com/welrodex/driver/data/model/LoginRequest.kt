/*
 * The sign-in request body; Gson writes both fields under their own names.
 */
package com.welrodex.driver.data.model

data class LoginRequest(
    val email: String,
    val password: String,
)
