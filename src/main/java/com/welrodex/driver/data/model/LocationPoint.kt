/*
 * Holds one recorded location fix for Gson serialization, with snake_case JSON keys, linked to a
 * daily session and optionally a ride.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class LocationPoint(
    @SerializedName("client_point_id") val clientPointId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val speed: Float?,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("daily_session_id") val dailySessionId: Long,
    @SerializedName("ride_id") val rideId: Long?
)
