package com.welrodex.driver

import android.app.Activity

object PermissionHelper {
    /** Tracking can run: the fine location permission is granted and location services are on. */
    fun hasTrackingEssentialsEnabled(activity: Activity): Boolean {
        val tracker = (activity.application as FleetDriverApp).tracker
        return tracker.permissionGranted() && tracker.locationEnabled()
    }
}
