/*
 * Runs the application's location queue sync as a WorkManager background job and reports whether
 * WorkManager should retry.
 */
package com.welrodex.driver.data.local

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welrodex.driver.FleetDriverApp

class LocationSyncWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val app = applicationContext as FleetDriverApp
        return try {
            // A true result from sync() requests a retry, and false finishes the run successfully.
            if (app.locationQueue.sync()) Result.retry() else Result.success()
        } catch (e: Exception) {
            // Any exception also asks for a retry instead of a failure.
            Result.retry()
        }
    }
}
