/*
 * Gson-mapped login payload with a non-null token and nullable expiry, driver, company and
 * vehicle.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String,
    @SerializedName("expires_at") val expiresAt: String?,
    val driver: Driver?,
    val company: Company?,
    val vehicle: Vehicle?
)
