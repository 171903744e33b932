/*
 * Keeps GPS points in a local database and uploads them to the server in batches through
 * WorkManager jobs. save stores a point and queues a one-time job, and startRecovery also adds a
 * periodic job; both jobs run LocationSyncWorker. sync pulls the signed-in driver's points, sends
 * leading runs that share one daily session, and uploadBatch sorts the reply or error into synced,
 * failed or pending marks. Observers get a pending count, a syncing flag and the last success
 * time, which is kept in shared preferences.
 */
package com.welrodex.driver.data.local

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.welrodex.driver.data.repository.DriverRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import retrofit2.HttpException

class LocationQueue(
    private val context: Context,
    private val repository: DriverRepository,
) {
    private val dao: LocationDao = LocationDatabase.get(context).locations()
    private val prefs = context.getSharedPreferences("gps_sync", Context.MODE_PRIVATE)
    /**
     * Follows whichever driver is signed in and switches to that driver's count; with no driver it
     * reports 0.
     */
    val pendingCount: Flow<Int> = repository.tokenStore.driverIdFlow.flatMapLatest { driverId ->
        if (driverId == null) flowOf(0) else dao.pendingCount(driverId)
    }
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()
    /**
     * Starts from the stored value so the time survives restarts; 0 means no success has been
     * recorded.
     */
    private val _lastSuccessfulSync = MutableStateFlow(prefs.getLong("last_success", 0L))
    val lastSuccessfulSync: StateFlow<Long> = _lastSuccessfulSync.asStateFlow()

    suspend fun save(point: LocalLocationPoint) {
        dao.insert(point)
        val count = dao.pendingCountNow(point.ownerDriverId)
        // Waits 20 seconds to gather more points, unless 50 or more are already pending.
        schedule(immediate = count >= BATCH_SIZE)
    }

    fun schedule(immediate: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<LocationSyncWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setInitialDelay(if (immediate) 0L else 20L, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves a queued job in place, so repeated saves don't push its delay back, and
        // immediate only matters when no job with this name is queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "location_sync",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun startRecovery() {
        val request = PeriodicWorkRequestBuilder<LocationSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "location_sync_recovery",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
        // Also asks for a run right away, subject to the KEEP rule in schedule.
        schedule(immediate = true)
    }

    /**
     * Returns true only when an upload asks for an automatic retry; it returns false with no
     * driver, no token, or nothing left to send.
     */
    suspend fun sync(): Boolean {
        val driverId = repository.tokenStore.driverId() ?: return false
        if (!repository.hasToken()) return false
        _syncing.value = true
        try {
            // Each point goes up at most once a run, so a refused or kept-back point waits for the
            // next run instead of being sent again and again.
            val tried = mutableSetOf<Long>()
            while (true) {
                // Asks past the points already tried, so that they can't hide the untried ones.
                val batch = dao.nextBatch(driverId, BATCH_SIZE + tried.size).filter { it.localId !in tried }.take(BATCH_SIZE)
                if (batch.isEmpty()) {
                    // Seven days is 604,800,000 ms; RETENTION_DAYS is a Long, so the product can't
                    // overflow Int.
                    dao.cleanupSynced(System.currentTimeMillis() - RETENTION_DAYS * 24 * 60 * 60 * 1000)
                    return false
                }
                // Upload only the leading run of points that belong to the same daily session.
                val session = batch.first().dailySessionId
                // Example: sessions A, A, B send only the two A points, and B is picked up on the
                // next pass.
                val sessionBatch = batch.takeWhile { it.dailySessionId == session }
                val now = System.currentTimeMillis()
                dao.markSyncing(sessionBatch.map { it.localId }, now)
                tried += sessionBatch.map { it.localId }
                val shouldAutoRetry = uploadBatch(sessionBatch)
                // A retryable failure ends the run at once; other results loop on to the next
                // batch.
                if (shouldAutoRetry) return true
            }
        } finally {
            // Runs on every exit, including early returns and thrown errors.
            _syncing.value = false
        }
    }

    // Returns true when some points are still pending and a later retry is worthwhile.
    private suspend fun uploadBatch(batch: List<LocalLocationPoint>): Boolean {
        val result = try {
            repository.syncLocations(batch.map { it.forApi() })
        } catch (error: Exception) {
            return when (error) {
                is HttpException -> {
                    when (error.code()) {
                        // Halving isolates refused points: 5 points split into 2 and 3, and so on
                        // down to single points, which are marked failed. The result is true if
                        // either half wants a retry.
                        403, 409, 422 -> {
                            // Split the batch to isolate the points the server refuses.
                            if (batch.size == 1) {
                                // Failed and synced marks use clientPointId, while pending marks
                                // use localId.
                                dao.markFailed(batch.map { it.clientPointId })
                                false
                            } else {
                                val middle = batch.size / 2
                                val first = uploadBatch(batch.take(middle))
                                val second = uploadBatch(batch.drop(middle))
                                first || second
                            }
                        }
                        // An auth error keeps the points but doesn't ask for a retry.
                        401 -> {
                            dao.markPending(batch.map { it.localId })
                            false
                        }
                        // Rate limits and server errors are treated as passing, so the points wait
                        // and a retry is requested.
                        429, in 500..Int.MAX_VALUE -> {
                            dao.markPending(batch.map { it.localId })
                            true
                        }
                        else -> {
                            dao.markPending(batch.map { it.localId })
                            false
                        }
                    }
                }
                is IOException -> {
                    // A network error leaves the points pending and requests a retry.
                    dao.markPending(batch.map { it.localId })
                    true
                }
                else -> {
                    dao.markPending(batch.map { it.localId })
                    false
                }
            }
        }
        // Duplicates count as delivered, so they are marked synced rather than sent again.
        val accepted = (result.acceptedIds + result.duplicateIds).distinct()
        if (accepted.isNotEmpty()) {
            val now = System.currentTimeMillis()
            dao.markSynced(accepted, now)
            prefs.edit().putLong("last_success", now).apply()
            _lastSuccessfulSync.value = now
        }
        if (result.rejected.isNotEmpty()) {
            dao.markFailed(result.rejected.keys.toList())
        }
        // Example: with 10 points sent, 7 accepted and 2 rejected, the one the reply left out goes
        // back to pending and true is returned.
        val handled = accepted.toSet() + result.rejected.keys
        val retryIds = batch.filter { it.clientPointId !in handled }.map { it.localId }
        return if (retryIds.isEmpty()) {
            false
        } else {
            dao.markPending(retryIds)
            true
        }
    }

    companion object {
        /**
         * Used both as the upload size and as the pending count that makes save schedule an
         * immediate run.
         */
        const val BATCH_SIZE = 50
        const val RETENTION_DAYS = 7L
    }
}
