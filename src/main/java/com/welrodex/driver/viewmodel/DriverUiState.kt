/*
 * Holds one immutable snapshot of the driver UI, where every field has a default, so constructing
 * it with no arguments gives a state that is not loading, has no error, and holds no data.
 */
package com.welrodex.driver.viewmodel

import com.welrodex.driver.data.model.DashboardData
import com.welrodex.driver.data.model.DayData
import com.welrodex.driver.data.model.Platform
import com.welrodex.driver.data.model.ProfileData
import com.welrodex.driver.data.model.RideData

/**
 * As a data class it is updated through copy, which changes only the named fields and keeps the
 * rest, so paging counters and lists persist across updates unless reset.
 */
data class DriverUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val dashboard: DashboardData? = null,
    val day: DayData? = null,
    val activeRide: RideData? = null,
    val ride: RideData? = null,
    val platforms: List<Platform> = emptyList(),
    val summary: DayData? = null,
    val history: List<RideData> = emptyList(),
    val historyPage: Int = 0,
    val historyTotal: Int = 0,
    val profile: ProfileData? = null,
    val assignedRides: List<RideData> = emptyList(),
    val assignedPage: Int = 0,
    val assignedTotal: Int = 0,
    val passwordChanged: Boolean = false,
)
