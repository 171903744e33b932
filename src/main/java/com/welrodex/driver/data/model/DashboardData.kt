/*
 * Dashboard payload in which Gson maps snake_case keys onto driver name, vehicle and registration;
 * day keeps its field name, and every field is nullable.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class DashboardData(
    @SerializedName("driver_name") val driverName: String?,
    @SerializedName("assigned_vehicle") val assignedVehicle: Vehicle?,
    @SerializedName("registration_number") val registrationNumber: String?,
    val day: DayData?
)
