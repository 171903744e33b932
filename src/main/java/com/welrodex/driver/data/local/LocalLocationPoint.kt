/*
 * A Room row holding one GPS point queued for upload, together with its sync bookkeeping: status,
 * retry count, attempt and sync timestamps. The composite index follows LocationDao's queries,
 * which filter by owner and status and order by local_id. forApi turns a row into the network
 * model sent in a sync batch.
 */
package com.welrodex.driver.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.welrodex.driver.data.model.LocationPoint

@Entity(

    tableName = "location_points",

    indices = [

        Index(
            value = [
                "owner_driver_id",
                "sync_status",
                "local_id"
            ]
        )
    ]
)
/**
 * A localId of 0 lets Room assign the next autoincrement value on insert. That value also gives
 * the upload order.
 */
data class LocalLocationPoint(

    @PrimaryKey(
        autoGenerate = true
    )

    @ColumnInfo(
        name = "local_id"
    )
    val localId: Long = 0,

    @ColumnInfo(
        name = "client_point_id"
    )
    val clientPointId: String,

    @ColumnInfo(
        name = "owner_driver_id"
    )
    val ownerDriverId: Long,

    val latitude: Double,

    val longitude: Double,

    val accuracy: Float,

    val speed: Float?,

    @ColumnInfo(
        name = "recorded_at"
    )
    val recordedAt: String,

    @ColumnInfo(
        name = "daily_session_id"
    )
    val dailySessionId: Long,

    @ColumnInfo(
        name = "ride_id"
    )
    val rideId: Long?,

    @ColumnInfo(
        name = "sync_status"
    )
    val syncStatus: String = SyncStatus.PENDING,

    @ColumnInfo(
        name = "retry_count"
    )
    val retryCount: Int = 0,

    @ColumnInfo(
        name = "last_sync_attempt"
    )
    val lastSyncAttempt: Long? = null,

    @ColumnInfo(
        name = "created_at"
    )
    val createdAt: Long =
        System.currentTimeMillis(),

    @ColumnInfo(
        name = "synced_at"
    )
    val syncedAt: Long? = null
) {

    /**
     * Copies only the point data and its session and ride ids. The local id, owner, status, retry
     * count and timestamps stay on the device.
     */
    fun forApi() = LocationPoint(

        clientPointId = clientPointId,

        latitude = latitude,

        longitude = longitude,

        accuracy = accuracy,

        speed = speed,

        recordedAt = recordedAt,

        dailySessionId = dailySessionId,

        rideId = rideId
    )
}
