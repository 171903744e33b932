/*
 * The queries behind the location upload queue. A row moves from PENDING or FAILED to SYNCING when
 * sent. It then becomes SYNCED or FAILED, matched by client_point_id, or returns to PENDING,
 * matched by local_id. Pending counts and batches are scoped to one owner, but the status updates
 * and the cleanup are not.
 */
package com.welrodex.driver.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {

    /**
     * With IGNORE, Room returns -1 instead of a row id when the insert conflicts.
     */
    @Insert(
        onConflict = OnConflictStrategy.IGNORE
    )
    suspend fun insert(
        point: LocalLocationPoint
    ): Long

    @Query(
        """
        SELECT *
        FROM location_points
        WHERE owner_driver_id = :owner
          AND sync_status IN ('PENDING', 'FAILED')
        ORDER BY local_id ASC
        LIMIT :limit
        """
    )
    /**
     * Returns the oldest rows first. SYNCING rows are left out, so points already in flight are
     * not picked again.
     */
    suspend fun nextBatch(
        owner: Long,
        limit: Int
    ): List<LocalLocationPoint>

    /**
     * Each attempt raises retry_count by one and records its time, whatever the outcome.
     */
    @Query(
        """
        UPDATE location_points
        SET sync_status = 'SYNCING',
            retry_count = retry_count + 1,
            last_sync_attempt = :now
        WHERE local_id IN (:ids)
        """
    )
    suspend fun markSyncing(
        ids: List<Long>,
        now: Long
    )

    /**
     * Used to put an in-flight batch back in the queue. It matches by local id, unlike the two
     * updates below.
     */
    @Query(
        """
        UPDATE location_points
        SET sync_status = 'PENDING'
        WHERE local_id IN (:ids)
        """
    )
    suspend fun markPending(
        ids: List<Long>
    )

    @Query(
        """
        UPDATE location_points
        SET sync_status = 'SYNCED',
            synced_at = :now
        WHERE client_point_id IN (:ids)
        """
    )
    suspend fun markSynced(
        ids: List<String>,
        now: Long
    )

    @Query(
        """
        UPDATE location_points
        SET sync_status = 'FAILED'
        WHERE client_point_id IN (:ids)
        """
    )
    suspend fun markFailed(
        ids: List<String>
    )

    @Query(
        """
        SELECT COUNT(*)
        FROM location_points
        WHERE owner_driver_id = :owner
          AND sync_status IN ('PENDING', 'FAILED')
        """
    )
    /**
     * Room's Flow re-emits the count whenever location_points changes, so observers see the
     * backlog shrink as rows sync.
     */
    fun pendingCount(
        owner: Long
    ): Flow<Int>

    @Query(
        """
        SELECT COUNT(*)
        FROM location_points
        WHERE owner_driver_id = :owner
          AND sync_status IN ('PENDING', 'FAILED')
        """
    )
    suspend fun pendingCountNow(
        owner: Long
    ): Int

    /**
     * Only SYNCED rows older than the cutoff go. Rows with a null synced_at never match, because a
     * comparison with NULL is not true.
     */
    @Query(
        """
        DELETE FROM location_points
        WHERE sync_status = 'SYNCED'
          AND synced_at < :before
        """
    )
    suspend fun cleanupSynced(
        before: Long
    )
}
