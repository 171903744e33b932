/*
 * Carries one ride record as Gson parses it from JSON, mapping snake_case keys onto camelCase
 * properties. Money, distance and time values arrive as strings, so callers must parse them. Only
 * id is declared non-nullable.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

/**
 * Properties without an annotation (remark, platform, status) are matched only when the JSON key
 * equals the property name exactly.
 */
data class RideData(
    val id: Long,
    @SerializedName("daily_session_id") val dailySessionId: Long?,
    @SerializedName("source_type") val sourceType: String?,
    val remark: String?,
    @SerializedName("vehicle_registration") val vehicleRegistration: String?,
    @SerializedName("platform_id") val platformId: Long?,
    val platform: String?,
    @SerializedName("start_location") val startLocation: String?,
    @SerializedName("end_location") val endLocation: String?,
    @SerializedName("booking_amount") val bookingAmount: String?,
    @SerializedName("ride_km") val rideKm: String?,
    @SerializedName("per_km_rate") val perKmRate: String?,
    @SerializedName("km_based_amount") val kmBasedAmount: String?,
    @SerializedName("start_time") val startTime: String?,
    @SerializedName("end_time") val endTime: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("duration_seconds") val durationSeconds: Int?,
    val status: String?
)
