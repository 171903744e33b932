/*
 * Robolectric tests that drive the app end to end against a stub server through helpers of the
 * Device base class. Each test signs in, then acts on the screen as a driver would, feeds GPS
 * fixes, and checks what is shown, the tracker's running state and the stored location points.
 * Coverage includes dashboard refresh, starting the day with and without permission, turning fixes
 * into points, uploading and summarising, reopening an ended day's summary, and an offline
 * restart.
 */
package com.welrodex.driver

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The day: dashboard, start the day, GPS, tracking, upload, end the day, summary, offline restore. */
@RunWith(RobolectricTestRunner::class)
class DayTest : Device() {
    @Test fun dashboardShowsDayAndGpsAndRefreshReloadsThem() {
        start(); signIn()
        see("DAY NOT STARTED"); see("GPS off"); see("MH12AB1234 Maruti Dzire")
        // The day starts elsewhere, e.g. from another device.
        (URL(stub!!.url + "api/driver/day/start").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; setRequestProperty("Authorization", "Bearer ${app.store.token()}"); assertEquals(200, responseCode)
        }
        tap("Refresh")
        see("DAY ACTIVE")
    }

    @Test fun startingTheDayStartsTrackingWhenLocationIsAllowed() {
        start(); signIn(); grantLocation()
        beginDay()
        // No fix has been fed yet, so the GPS detail still shows the starting message.
        see("Waiting for the first location")
        assertTrue(app.tracker.isRunning)
    }

    @Test fun gpsScreenAsksForThePermissionThenTracks() {
        start(); signIn(); beginDay()
        // Without the location permission, beginning the day does not start the tracker.
        assertFalse(app.tracker.isRunning)
        tap("Enable GPS")
        see("Not granted")
        tap("Allow location"); grantLocation()
        see("Starting GPS")
        assertTrue(app.tracker.isRunning)
    }

    @Test fun fixesBecomePointsOfTheDriverAndDay() {
        start(); signIn(); grantLocation(); beginDay()
        fix(18.52, 73.85)
        see("Tracking")
        val point = points().single()
        // drop(1) skips the first column, then compares the rest: the current session id, no ride,
        // PENDING and "1".
        assertEquals(listOf(app.tracker.currentSessionId().toString(), null, "PENDING", "1"), point.drop(1))
    }

    @Test fun uploadedPointsAreSyncedAndCountInTheDaysSummary() {
        start(); signIn(); grantLocation(); beginDay()
        fix(18.52, 73.85); fix(18.53, 73.86)
        runUpload()
        // Column 3 is the sync status; both points move from PENDING to SYNCED after the upload
        // runs.
        assertEquals(listOf("SYNCED", "SYNCED"), points().map { it[3] })
        tap("End day"); type("Start location", "Depot"); type("End location", "Market"); type("Remark", "Quiet day")
        tap("End day now")
        // "1.53" and the remark text come from the stub's summary for the ended day.
        see("Day summary"); see("1.53"); see("Quiet day")
        assertFalse(app.tracker.isRunning)
    }

    @Test fun anEndedDaysSummaryOpensFromTheDashboard() {
        start(); signIn(); beginDay()
        tap("End day"); tap("End day now")
        see("Day summary")
        // After a restart the dashboard reloads from the server and now offers the ended day's
        // summary.
        restart()
        see("DAY ENDED")
        tap("View day summary")
        see("GPS KM"); see("Odometer KM"); see("45210")
    }

    @Test fun withTheServerGoneARestartRestoresTheActiveDayAndKeepsTracking() {
        start(); signIn(); grantLocation(); beginDay()
        // The stub is stopped before the restart, so the app starts without reaching the server
        // and has to fall back on what it stored.
        stub!!.stop()
        restart()
        see("Offline — last confirmed day restored; GPS is being saved")
        see("DAY ACTIVE")
        fix(18.52, 73.85)
        // The fix is still stored locally while offline, ready for a later upload.
        assertEquals(1, points().size)
    }
}
