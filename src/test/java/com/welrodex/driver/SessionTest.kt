/*
 * Covers the session flows end to end against the stub, mainly through what appears on screen.
 * Where the screen cannot show a result, the test checks app.store directly: whether a token is
 * still stored and whether driverId agrees with its flow. restart closes and relaunches the
 * activity in the same process, which tests whether the stored session survives or stays cleared.
 */
package com.welrodex.driver

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session: start, register, sign in, session expiry, sign out, profile, password. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : Device() {
    @Test fun startOpensLoginThenTheStoredSessionsDashboard() {
        start()
        see("Driver sign in")
        settle(2000)
        // Comparing with "" makes a failure print the offending lines; no "Unauthenticated." text
        // may show before sign-in.
        assertEquals("", screenText().lines().filter { "Unauthenticated." in it }.joinToString())
        signIn()
        see("Hello, Asha Patel")
        restart()
        see("Hello, Asha Patel")
        see("MH12AB1234 Maruti Dzire")
    }

    @Test fun registeringSignsTheNewDriverIn() {
        start()
        tap("Create an account")
        type("Name", "Ravi Kumar"); type("Email", "ravi@metrocabs.test"); type("Password", "ravi1234")
        tap("Register")
        see("Hello, Ravi Kumar")
        // The stored driver id and the flow the app observes must agree after registering.
        assertEquals(app.store.driverIdFlow.value, app.store.driverId())
    }

    @Test fun wrongPasswordShowsTheServersMessageAndAnEmptyFieldCannotBeSent() {
        start()
        type("Email", "asha@metrocabs.test")
        // With only the email filled in, the button stays disabled.
        ui.onNodeWithText("Sign in").assertIsNotEnabled()
        type("Password", "wrong-one"); tap("Sign in")
        see("The provided credentials are incorrect.")
        see("Driver sign in")
        assertNull(app.store.token())
    }

    @Test fun aRefusedTokenEndsTheSession() {
        // A 3 s token makes the stub treat it as expired after a real 3.2 s sleep, because expiry
        // is checked against the wall clock, not Robolectric's.
        restartStub(tokenSeconds = 3)
        start()
        signIn()
        see("Hello, Asha Patel")
        Thread.sleep(3200)
        // Refresh forces a request that carries the expired token, so the stub answers 401.
        tap("Refresh")
        see("Session expired. Please sign in again.")
        see("Driver sign in")
        assertNull(app.store.token())
    }

    @Test fun logOutAfterConfirmingReturnsToLoginForGood() {
        start(); signIn()
        tap("Profile"); tap("Log out"); tap("Yes, log out")
        see("Driver sign in")
        assertNull(app.store.token())
        // The relaunch must not bring back the signed-out session.
        restart()
        see("Driver sign in")
    }

    @Test fun profileShowsDriverCompanyAndVehicle() {
        start(); signIn()
        tap("Profile")
        see("asha@metrocabs.test"); see("Metro City Cabs"); see("MH12AB1234"); see("SEDAN")
    }

    @Test fun passwordChangeIsCheckedByTheServerAndTheNewOneSignsIn() {
        start(); signIn()
        tap("Profile")
        // The wrong current password is tried first; the stub checks it before the new password.
        type("Current password", "not-mine"); type("New password", "fresh-pass"); type("Confirm new password", "fresh-pass")
        tap("Update password")
        see("The current password is incorrect.")
        // Only the current password is retyped; the two new-password fields keep their values.
        type("Current password", "secret123")
        tap("Update password")
        see("Password changed successfully.")
        tap("Log out"); tap("Yes, log out")
        signIn(password = "fresh-pass")
        see("Hello, Asha Patel")
    }
}
