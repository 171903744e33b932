/*
 * The password-change request body. Gson writes each field under its snake_case server key, so
 * next goes out as password.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("current_password") val current: String,
    @SerializedName("password") val next: String,
    @SerializedName("password_confirmation") val confirm: String,
)
