/*
 * Checks DayStateCache with day and ride objects parsed from JSON by Gson. A restore must come
 * back empty for another driver and empty once the same driver's day is saved as ended.
 */
package com.welrodex.driver.data.local

import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.welrodex.driver.data.model.DayData
import com.welrodex.driver.data.model.RideData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DayStateCacheTest {
    private val cache = DayStateCache(ApplicationProvider.getApplicationContext())
    private fun day(status: String) = Gson().fromJson("""{"id":7,"status":"$status","session_date":"2026-12-16"}""", DayData::class.java)

    @Test fun aCachedDayIsRestoredOnlyForItsDriverAndOnlyWhileActive() {
        cache.save(1, day("DAY_ACTIVE"), Gson().fromJson("""{"id":9,"status":"RIDE_ACTIVE"}""", RideData::class.java))
        assertNull(cache.restore(2))
        // The day id 7 and ride id 9 come from the JSON above.
        assertEquals(7L to 9L, cache.restore(1)!!.let { it.first.id to it.second!!.id })
        cache.save(1, day("DAY_ENDED"), null)
        // Saving DAY_ENDED for the same driver makes restore give null.
        assertNull(cache.restore(1))
    }
}
