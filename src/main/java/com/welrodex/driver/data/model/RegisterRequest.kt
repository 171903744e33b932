/*
 * The account-creation request body; Gson writes each field under its own name.
 */
package com.welrodex.driver.data.model

data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
)
