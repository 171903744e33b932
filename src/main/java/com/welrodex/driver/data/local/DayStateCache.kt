/*
 * Keeps the last active work day and its current ride as Gson JSON in a private SharedPreferences
 * file, tagged with the driver id. save stores only a day whose status is DAY_ACTIVE and that has
 * an id; any other input wipes the file. restore returns data only for the same driver, and only
 * while the stored day still passes that check.
 */
package com.welrodex.driver.data.local

import android.content.Context
import com.welrodex.driver.data.model.DayData
import com.welrodex.driver.data.model.RideData
import com.google.gson.Gson

class DayStateCache(
    context: Context,
    name: String = "last_confirmed_day"
) {

    private val prefs = context.getSharedPreferences(
        name,
        Context.MODE_PRIVATE
    )

    private val gson = Gson()

    fun save(
        ownerDriverId: Long,
        day: DayData?,
        ride: RideData?
    ) {

        // A null, ended or id-less day clears the cache, so a later restore cannot bring back a
        // finished day.
        if (
            day == null ||
            day.status != "DAY_ACTIVE" ||
            day.id == null
        ) {
            clear()
            return
        }

        prefs.edit()
            .putLong(
                "owner_driver_id",
                ownerDriverId
            )
            .putString(
                "day",
                gson.toJson(day)
            )
            .putString(
                "ride",
                ride?.let(gson::toJson)
            )
            .apply()
    }

    fun restore(
        ownerDriverId: Long
    ): Pair<DayData, RideData?>? {

        // -1 is the default when nothing is saved, so this returns null unless an owner id was
        // actually stored and matches.
        if (
            prefs.getLong(
                "owner_driver_id",
                -1L
            ) != ownerDriverId
        ) return null

        // Corrupt or incompatible JSON makes Gson throw. That exception is turned into a null
        // result rather than a crash.
        return try {

            val day = gson.fromJson(
                prefs.getString(
                    "day",
                    null
                ),
                DayData::class.java
            ) ?: return null

            if (
                day.status != "DAY_ACTIVE" ||
                day.id == null
            ) return null

            val rideJson = prefs.getString(
                "ride",
                null
            )

            day to rideJson?.let {

                gson.fromJson(
                    it,
                    RideData::class.java
                )
            }

        } catch (_: Exception) {

            null
        }
    }

    fun clear() {

        // Clears every key in the file, including the owner id.
        prefs.edit()
            .clear()
            .apply()
    }
}
