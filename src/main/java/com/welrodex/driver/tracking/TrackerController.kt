/*
 * Tracks the driver's workday and ride and exposes GPS status and internet connectivity as state
 * flows for observers. The backend decides whether a day is active through backendState or
 * restoreCachedDay, and startIfAllowed only starts DriverLocationService after that. The running
 * service registers itself through attached and detached, and the day, ride and session fields are
 * passed on to it. transition wraps a backend call so the service is paused and flushed first,
 * then resumed with the new ride or stopped for the day. stop resets the state, clears the cached
 * day, stops the service and reports GPS_OFF.
 */
package com.welrodex.driver.tracking

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import com.welrodex.driver.FleetDriverApp
import com.welrodex.driver.data.model.DayData
import com.welrodex.driver.data.model.RideData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrackerController(private val appContext: Context) {
    /**
     * Status starts as GPS_OFF and changes only through report, which swaps in a new GpsStatus.
     */
    private val _status = MutableStateFlow(GpsStatus(GpsMode.GPS_OFF))
    val status: StateFlow<GpsStatus> = _status.asStateFlow()
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Property initializers run in declaration order, so connectivity must be declared above this
     * line for isOnline to use it here.
     */
    private val _online = MutableStateFlow(isOnline())
    val online: StateFlow<Boolean> = _online.asStateFlow()
    @Volatile
    private var activeRideId: Long? = null
    @Volatile
    private var dayActive = false
    @Volatile
    private var daySessionId: Long? = null

    init {
        // Keeps _online current with the default network. When the capabilities gain internet, the
        // location queue is also scheduled so queued points upload once the connection returns.
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _online.value = isOnline()
            }
            override fun onLost(network: Network) {
                _online.value = isOnline()
            }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _online.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (_online.value) (appContext.applicationContext as FleetDriverApp).locationQueue.schedule(true)
            }
        })
    }
    private fun isOnline(): Boolean {
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun permissionGranted(): Boolean = ContextCompat.checkSelfPermission(
        appContext, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun locationEnabled(): Boolean {
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    fun startIfAllowed(activity: Activity) {
        // Does nothing until backendState or restoreCachedDay marks the day active. The checks run
        // in order, and the first failing check is the only one reported.
        if (!dayActive) return
        if (!permissionGranted()) {
            report(GpsMode.PERMISSION_REQUIRED, "Precise location permission required"); return
        }
        if (!locationEnabled()) {
            report(GpsMode.LOCATION_DISABLED, "Enable device location services"); return
        }
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS
        ) {
            report(GpsMode.GPS_ERROR, "Google Play services unavailable on this device"); return
        }
        // If a service is already attached, it is not started again and the current status is left
        // as it is.
        if (service != null) return
        try {
            report(GpsMode.GPS_STARTING, "Waiting for the first location")
            ContextCompat.startForegroundService(
                activity, Intent(activity, DriverLocationService::class.java)
            )
        } catch (_: Exception) {
            report(GpsMode.GPS_ERROR, "Could not start location tracking. Open the app and retry.")
        }
    }

    fun backendState(active: Boolean, activeRideId: Long?, sessionId: Long?) {
        dayActive = active
        this.activeRideId = activeRideId
        daySessionId = sessionId
        // An inactive day stops everything. An active day only pushes the ride and session to a
        // running service and does not start one.
        if (!active) {
            stop()
        } else {
            service?.setRideFromServer(activeRideId, sessionId)
        }
    }

    internal fun currentRideId(): Long? = activeRideId

    internal fun currentSessionId(): Long? = daySessionId

    internal fun rideFromService(rideId: Long?) {
        activeRideId = rideId
    }

    fun rememberConfirmedDay(day: DayData?, ride: RideData?) {
        val app = appContext.applicationContext as FleetDriverApp
        app.store.driverId()?.let { app.dayStateCache.save(it, day, ride) }
    }

    fun restoreCachedDay(): Pair<DayData, RideData?>? {
        val app = appContext.applicationContext as FleetDriverApp
        val driverId = app.store.driverId() ?: return null
        val cached = app.dayStateCache.restore(driverId) ?: return null
        // The ride id is passed only when the cached ride's status is "RIDE_ACTIVE". A cached ride
        // in any other status gives a null ride id while the day still becomes active with the
        // cached day's id as its session.
        backendState(
            true,
            cached.second?.takeIf { it.status == "RIDE_ACTIVE" }?.id,
            cached.first.id
        )
        return cached
    }

    fun retry(activity: Activity) {
        // A running service is asked to retry syncing, and otherwise the start checks run again.
        if (service != null) service?.retrySync() else startIfAllowed(activity)
    }

    fun scheduleSync() {
        runCatching {
            (appContext.applicationContext as FleetDriverApp).locationQueue.schedule(true)
        }
    }

    /** Pauses tracking around [action], then resumes it with the new ride or stops for the day. */
    suspend fun <T> transition(
        afterRide: (T) -> Long?,
        endDay: Boolean = false,
        action: suspend () -> T,
    ): T {
        // The instance is captured once, so the same service that was paused is the one resumed,
        // even if the field changes during action.
        val current = service
        current?.pauseAndFlush()
        try {
            val result = action()
            // Ending the day skips afterRide entirely and stops the service instead of resuming
            // it.
            if (endDay) {
                dayActive = false
                activeRideId = null
                stop()
            } else {
                activeRideId = afterRide(result)
                current?.resumeAfterTransition(activeRideId)
            }
            return result
        } catch (e: Exception) {
            current?.resumeAfterFailure()
            throw e
        }
    }

    fun stop() {
        dayActive = false
        activeRideId = null
        daySessionId = null
        (appContext.applicationContext as FleetDriverApp).dayStateCache.clear()
        scheduleSync()
        // Stops the attached instance directly and also through an intent, which also covers a
        // service that has not attached yet.
        service?.stopSelf()
        appContext.stopService(Intent(appContext, DriverLocationService::class.java))
        report(GpsMode.GPS_OFF)
    }

    @Volatile
    private var service: DriverLocationService? = null
    val isRunning: Boolean get() = service != null
    /**
     * The service passes itself in, which makes isRunning true and gates startIfAllowed and retry.
     */
    internal fun attached(instance: DriverLocationService) {
        service = instance
        report(GpsMode.GPS_STARTING, "Waiting for the first location")
    }

    internal fun detached(instance: DriverLocationService) {
        // The identity check stops a late detach from an older instance from clearing a newer one.
        if (service == instance) {
            service = null
            // Only the starting and tracking states fall back to GPS_OFF. Error and permission
            // statuses stay visible after detach.
            if (_status.value.mode in listOf(GpsMode.GPS_STARTING, GpsMode.GPS_TRACKING)) {
                report(GpsMode.GPS_OFF)
            }
        }
    }

    internal fun report(mode: GpsMode, detail: String = "") {
        _status.value = GpsStatus(mode, detail)
    }
}
