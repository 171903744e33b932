package com.welrodex.driver.tracking

enum class GpsMode { GPS_OFF, PERMISSION_REQUIRED, LOCATION_DISABLED, GPS_ERROR, GPS_STARTING, GPS_TRACKING }

/** What the tracker shows of GPS: the mode and a line of detail for the driver. */
data class GpsStatus(val mode: GpsMode, val detail: String = "")
