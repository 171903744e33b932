/*
 * Shared string constants for four sync status values, compared as plain strings.
 */
package com.welrodex.driver.data.local

object SyncStatus {
    const val PENDING = "PENDING"
    const val SYNCING = "SYNCING"
    const val SYNCED = "SYNCED"
    const val FAILED = "FAILED"
}
