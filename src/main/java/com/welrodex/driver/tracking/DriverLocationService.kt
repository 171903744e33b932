/*
 * On creation the service posts a low-importance foreground notification, registers with the
 * tracker, and asks the GPS provider for fixes on the main looper. A fix is kept only while a
 * driver id and a day session are both known. The status is reported to the tracker, and the point
 * is saved on an IO coroutine whose Job goes into saves. Before a ride or day transition,
 * pauseAndFlush stops fixes and waits for those saves; resumeAfterTransition or resumeAfterFailure
 * then listen again. onDestroy stops updates and detaches from the tracker.
 */
package com.welrodex.driver.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.welrodex.driver.FleetDriverApp
import com.welrodex.driver.data.local.LocalLocationPoint
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Foreground location service of an active day: each fix of the platform's GPS becomes a
 * LocalLocationPoint of the signed-in driver, the day's session and the active ride, saved through
 * LocationQueue. It attaches to the app's TrackerController while it lives.
 */
class DriverLocationService : Service(), LocationListener {
    private val app get() = application as FleetDriverApp
    private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager
    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    /**
     * With a SupervisorJob, one save that fails does not cancel the other saves still running in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the save Jobs that have not finished yet. Every access locks the list, because fixes
     * add to it on the main thread while pauseAndFlush reads it from its caller's coroutine.
     */
    private val saves = mutableListOf<Job>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the foreground notification that uses it is posted.
        // Creating it again after START_STICKY recreates the service does not duplicate it.
        notifications.createNotificationChannel(NotificationChannel(CHANNEL, "Day tracking", NotificationManager.IMPORTANCE_LOW))
        // Starts the service in the foreground with the location type, which Android requires for
        // a service that receives location updates.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification("Tracking your working day"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        app.tracker.attached(this)
        listen()
    }

    /**
     * START_STICKY lets the system recreate the service after killing it. onCreate then runs
     * again, so the service re-attaches to the tracker and listens again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun notification(text: String) = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Fleet Driver")
        .setContentText(text)
        .setOngoing(true)
        .build()

    private fun listen() {
        try {
            // A minimum interval of 5 000 ms and a minimum distance of 0 m mean that a stationary
            // phone still gets a fix about every 5 s. Callbacks arrive on the main thread.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 0f, this, Looper.getMainLooper())
        } catch (_: SecurityException) {
            // Without the fine permission, the request throws instead of registering. The service
            // stays in the foreground with no updates until listen is called again.
            app.tracker.report(GpsMode.PERMISSION_REQUIRED, "Precise location permission required")
        }
    }

    override fun onLocationChanged(location: Location) {
        val tracker = app.tracker
        // Fixes taken while no driver is signed in, or while no day session exists, are dropped
        // without any status report.
        val driverId = app.store.driverId() ?: return
        val sessionId = tracker.currentSessionId() ?: return
        // Each point gets a fresh random id. recordedAt comes from the fix's own time as an
        // ISO-8601 UTC string, so epoch 0 ms becomes 1970-01-01T00:00:00Z. speed stays null when
        // the fix has none, and rideId is null between rides.
        val point = LocalLocationPoint(
            clientPointId = UUID.randomUUID().toString(),
            ownerDriverId = driverId,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            speed = if (location.hasSpeed()) location.speed else null,
            recordedAt = Instant.ofEpochMilli(location.time).toString(),
            dailySessionId = sessionId,
            rideId = tracker.currentRideId(),
        )
        // The tracker hears about the fix before the save finishes, so "Tracking" can show while
        // the point is still being written.
        tracker.report(GpsMode.GPS_TRACKING, "Last fix at ${point.recordedAt}")
        // Finished Jobs are pruned first, so the list holds only saves still in flight, which are
        // the ones pauseAndFlush waits for.
        synchronized(saves) { saves.removeAll { it.isCompleted }; saves += scope.launch { app.locationQueue.save(point) } }
    }

    override fun onProviderDisabled(provider: String) {
        app.tracker.report(GpsMode.LOCATION_DISABLED, "Enable device location services")
    }

    override fun onProviderEnabled(provider: String) {
        app.tracker.report(GpsMode.GPS_STARTING, "Waiting for the first location")
    }

    /** The server's ride for this day, shown in the notification. */
    fun setRideFromServer(rideId: Long?, sessionId: Long?) {
        // Posting under the foreground notification's id replaces its text. For example, ride 42
        // gives "Ride #42 in progress", and a null ride with session 9 gives "Tracking day #9".
        notifications.notify(
            NOTIFICATION_ID, notification(if (rideId != null) "Ride #$rideId in progress" else "Tracking day #$sessionId")
        )
    }

    /** Stops taking fixes and waits until every fix taken so far is saved. */
    suspend fun pauseAndFlush() {
        // Updates stop first, so no new fix can add a save while the existing ones are awaited.
        locations.removeUpdates(this)
        // The list is copied under the lock and awaited outside it, because joinAll suspends and
        // Kotlin does not allow a suspension point inside synchronized.
        synchronized(saves) { saves.toList() }.joinAll()
    }

    fun resumeAfterTransition(rideId: Long?) {
        // The tracker learns the new ride before listening resumes, so the next fix is stamped
        // with the new ride id.
        app.tracker.rideFromService(rideId)
        setRideFromServer(rideId, app.tracker.currentSessionId())
        listen()
    }

    fun resumeAfterFailure() = listen()

    fun retrySync() = app.locationQueue.schedule(true)

    override fun onDestroy() {
        // Updates stop before detaching, so no fix arrives for a tracker that has already dropped
        // this service.
        locations.removeUpdates(this)
        app.tracker.detached(this)
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "tracking"
        /**
         * startForeground and notify use the same id, so the notification is updated in place
         * rather than duplicated.
         */
        const val NOTIFICATION_ID = 7
    }
}
