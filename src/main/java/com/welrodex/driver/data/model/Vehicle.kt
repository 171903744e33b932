/*
 * Describes a vehicle parsed by Gson, with the odometer reading kept as a string.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

/**
 * vehicleId is filled from vehicle_id or from id; if both keys are present, Gson keeps the one
 * that appears last.
 */
data class Vehicle(
    @SerializedName(value = "vehicle_id", alternate = ["id"]) val vehicleId: Long?,
    @SerializedName("registration_number") val registrationNumber: String?,
    val make: String?,
    val model: String?,
    @SerializedName("vehicle_type") val vehicleType: String?,
    @SerializedName("current_odometer") val currentOdometer: String?
)
