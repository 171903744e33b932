/*
 * Gson booking body with snake_case keys; the amount is sent as a string, and both locations may
 * be null.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class BookingRequest(
    @SerializedName("booking_amount") val bookingAmount: String,
    @SerializedName("platform_id") val platformId: Long,
    @SerializedName("start_location") val startLocation: String?,
    @SerializedName("end_location") val endLocation: String?
)
