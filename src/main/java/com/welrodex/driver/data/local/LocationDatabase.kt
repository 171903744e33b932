/*
 * A Room database with the single location_points table at schema version 1. All callers share one
 * process-wide instance, created lazily under a lock.
 */
package com.welrodex.driver.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(

    entities = [

        LocalLocationPoint::class
    ],

    version = 1,

    exportSchema = false
)
abstract class LocationDatabase : RoomDatabase() {

    abstract fun locations(): LocationDao

    companion object {

        @Volatile
        private var instance:
                LocationDatabase? = null

        fun get(
            context: Context
        ): LocationDatabase =

            instance ?: synchronized(this) {

                // The second null check inside the lock stops two threads from each building a
                // database. The application context keeps the instance from holding on to an
                // Activity.
                instance ?: Room.databaseBuilder(

                    context.applicationContext,

                    LocationDatabase::class.java,

                    "driver_locations.db"

                ).build().also {

                    instance = it
                }
            }
    }
}
