/*
 * Runs whole ride flows through the Device helpers against the stub, which pages rides two at a
 * time. Rides are located on screen by text such as "CityRide · BOOKED", the ride's listed
 * platform and status. The ride test feeds two GPS fixes and uploads them before ending the ride,
 * so the stub can measure the ride from the uploaded points.
 */
package com.welrodex.driver

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rides: book a ride, the ride screen, assigned rides, history, the bottom menu. */
@RunWith(RobolectricTestRunner::class)
class RideTest : Device() {
    /**
     * "#0" is the amount field, the first editable field on the booking screen; an empty amount is
     * passed through unchanged.
     */
    private fun book(amount: String) {
        tap("Book a ride")
        see("CityRide")
        type("#0", amount); type("Start location", "Mall Road"); type("End location", "Station")
        tap("Book ride")
    }

    @Test fun bookingOpensTheNewRideAndARefusedOneShowsWhy() {
        start(); signIn(); beginDay()
        book("")
        // The expected text is the same as the stub's 422 message for a missing or non-positive
        // amount.
        see("The booking amount must be a positive number.")
        type("#0", "250"); tap("Book ride")
        see("BOOKING AMOUNT"); see("₹250.00"); see("Driver booking"); see("BOOKED"); see("Start ride")
    }

    @Test fun aStartedRideTagsItsPointsAndEndingItWorksOutKmAndAmount() {
        start(); signIn(); grantLocation(); beginDay()
        book("300")
        tap("Start ride")
        see("RIDE ACTIVE")
        val rideId = app.tracker.currentRideId()!!
        fix(18.52, 73.85); fix(18.53, 73.86)
        // Column 2 of each row is ride_id, so both fixes must carry the active ride's id.
        assertEquals(listOf(rideId.toString(), rideId.toString()), points().map { it[2] })
        // Uploading before "End ride" matters because the stub computes ride_km only from points
        // it already holds.
        runUpload()
        tap("End ride")
        see("Book a ride")
        tap("Rides"); tap("CityRide · RIDE COMPLETED")
        // 1.53 is the haversine distance between the two fixes, about 1.532 km; the amount is that
        // distance times the platform's per-km rate.
        see("1.53"); see("₹19.15")
        // Tracking continues after the ride ends.
        assertTrue(app.tracker.isRunning)
    }

    @Test fun assignedRidesComePageByPageAndOneCanBeStarted() {
        start(); signIn(); beginDay()
        tap("Assigned")
        see("City Hospital"); see("Central Station")
        // With two rides per page, the third assigned ride is absent until "Load more".
        assertTrue(ui.onAllNodesWithText("Airport Terminal 2", substring = true).fetchSemanticsNodes().isEmpty())
        tap("Load more")
        see("Airport Terminal 2")
        tap("CityRide · BOOKED")
        see("Company assigned")
        tap("Start ride")
        see("RIDE ACTIVE")
    }

    @Test fun historyListsTheDriversRidesPageByPage() {
        start(); signIn(); beginDay()
        book("120")
        see("Start ride")
        tap("Rides")
        // The stub lists newest first, so the just-booked ride shares page one with one older
        // ride.
        see("₹120.00"); see("City Hospital")
        tap("Load more")
        see("Central Station")
    }

    @Test fun bottomMenuMovesBetweenTabsAndHidesOnLoginAndStart() {
        start()
        see("Driver sign in")
        assertTrue(ui.onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty())
        signIn()
        tap("Profile"); see("Change password")
        tap("Home"); see("Start day")
        tap("Start day"); see("Start your day")
        // The bottom menu is hidden on the start-day screen, as it is on sign-in.
        assertTrue(ui.onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty())
        tap("Back"); beginDay()
        tap("Assigned"); tap("CityRide · BOOKED"); see("Company assigned")
        tap("Assigned")
        see("Assigned rides")
    }
}
