/*
 * Holds one work-session day as read by Gson, with each snake_case JSON key mapped to a camelCase
 * property through @SerializedName.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so an absent or null JSON key leaves that field null instead of
 * failing the parse, and callers must null-check each field. Distances, odometer readings and
 * amounts arrive as String and need parsing before any arithmetic. Ride counts and durations in
 * seconds arrive as Int. id, status and remark have no annotation, so their JSON keys match the
 * property names.
 */
data class DayData(
    val id: Long?,
    @SerializedName("session_date") val sessionDate: String?,
    val status: String?,
    @SerializedName("start_time") val startTime: String?,
    @SerializedName("end_time") val endTime: String?,
    @SerializedName("start_odometer") val startOdometer: String?,
    @SerializedName("end_odometer") val endOdometer: String?,
    @SerializedName("total_km") val totalKm: String?,
    @SerializedName("ride_km") val rideKm: String?,
    @SerializedName("non_booking_km") val nonBookingKm: String?,
    @SerializedName("total_rides") val totalRides: Int?,
    @SerializedName("booking_amount") val bookingAmount: String?,
    @SerializedName("km_based_amount") val kmBasedAmount: String?,
    @SerializedName("working_seconds") val workingSeconds: Int?,
    @SerializedName("ride_seconds") val rideSeconds: Int?,
    @SerializedName("non_booking_seconds") val nonBookingSeconds: Int?,
    @SerializedName("start_location") val startLocation: String?,
    @SerializedName("end_location") val endLocation: String?,
    val remark: String?,
    @SerializedName("gps_total_km") val gpsTotalKm: String?,
    @SerializedName("odometer_km") val odometerKm: String?,
    @SerializedName("km_difference") val kmDifference: String?,
    @SerializedName("km_mismatch_flag") val kmMismatchFlag: Boolean?,
)
