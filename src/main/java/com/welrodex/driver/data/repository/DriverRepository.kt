/*
 * Wraps the driver API so callers receive plain payloads, turning each ApiResponse into its data
 * through requireData or into an IllegalStateException that carries the server's message.
 * TokenStore is the shared session state: login and register save the token and driver id, profile
 * refreshes the remembered driver id, logout clears everything, and hasToken reads it. Optional
 * text fields are sent as null when they are blank, so the server never receives empty strings for
 * them.
 */
package com.welrodex.driver.data.repository

import com.welrodex.driver.data.api.DriverApi
import com.welrodex.driver.data.model.ApiResponse
import com.welrodex.driver.data.model.BookingRequest
import com.welrodex.driver.data.model.ChangePasswordRequest
import com.welrodex.driver.data.model.CurrentDayData
import com.welrodex.driver.data.model.CurrentDayDecoder
import com.welrodex.driver.data.model.DashboardData
import com.welrodex.driver.data.model.DayData
import com.welrodex.driver.data.model.EndDayRequest
import com.welrodex.driver.data.model.LocationBatch
import com.welrodex.driver.data.model.LocationPoint
import com.welrodex.driver.data.model.LocationSyncData
import com.welrodex.driver.data.model.LoginData
import com.welrodex.driver.data.model.LoginRequest
import com.welrodex.driver.data.model.Platform
import com.welrodex.driver.data.model.ProfileData
import com.welrodex.driver.data.model.RegisterRequest
import com.welrodex.driver.data.model.RideData
import com.welrodex.driver.data.model.RideListData
import com.welrodex.driver.data.storage.TokenStore

class DriverRepository(
    val api: DriverApi,
    val tokenStore: TokenStore,
) {
    /**
     * The token is saved only after requireData succeeds, so a refused login leaves any stored
     * token unchanged. A null driver id is passed to the store as is.
     */
    suspend fun login(email: String, password: String): LoginData {
        val data = requireData(api.login(LoginRequest(email, password)))
        tokenStore.save(data.token, data.driver?.id)
        return data
    }

    /** A new account signs in at once: its token is stored as login stores it. */
    suspend fun register(name: String, email: String, password: String): LoginData =
        requireData(api.register(RegisterRequest(name, email, password))).also { tokenStore.save(it.token, it.driver?.id) }

    suspend fun logout() {
        // Server-side logout is best effort; the local token is always cleared.
        try {
            api.logout()
        } catch (_: Exception) {
        } finally {
            tokenStore.clear()
        }
    }

    /**
     * Only tells whether a token is stored locally. It does not ask the server whether that token
     * is still accepted.
     */
    fun hasToken(): Boolean = tokenStore.token() != null

    suspend fun dashboard(): DashboardData = requireData(api.dashboard())

    /**
     * Unlike the other reads, the payload goes through CurrentDayDecoder.decode before it reaches
     * the caller.
     */
    suspend fun currentDay(): CurrentDayData =
        CurrentDayDecoder.decode(requireData(api.currentDay()))

    /**
     * Only a non-null driver id is remembered, and the stored token is left untouched.
     */
    suspend fun profile(): ProfileData = requireData(api.profile()).also { data ->
        data.driver?.id?.let(tokenStore::rememberDriver)
    }

    /**
     * Only the status is checked, so a successful answer without a payload still counts as done.
     * The three strings are sent as given, with no local check that next matches confirm.
     */
    suspend fun changePassword(current: String, next: String, confirm: String) {
        val response = api.changePassword(ChangePasswordRequest(current, next, confirm))
        if (!response.status) throw IllegalStateException(response.message ?: "Could not change password.")
    }

    suspend fun startDay(): DayData = requireData(api.startDay())

    /**
     * Blank text becomes null: an end location of "  " is sent as null, a null stays null, and
     * "Depot" is sent unchanged.
     */
    suspend fun endDay(start: String?, end: String?, remark: String?): DayData =
        requireData(
            api.endDay(
                EndDayRequest(
                    startLocation = start?.ifBlank { null },
                    endLocation = end?.ifBlank { null },
                    remark = remark?.ifBlank { null },
                )
            )
        )

    suspend fun summary(date: String): DayData = requireData(api.summary(date))

    suspend fun rides(page: Int, date: String? = null, status: String? = null): RideListData =
        requireData(api.rides(page = page, date = date, status = status))

    suspend fun assignedRides(page: Int): RideListData = requireData(api.assignedRides(page))

    suspend fun ride(id: Long): RideData = requireData(api.ride(id))

    /**
     * The wrapper's list is unpacked here, so callers see only the platforms.
     */
    suspend fun platforms(): List<Platform> = requireData(api.platforms()).platforms

    suspend fun book(amount: String, platformId: Long, startLocation: String?, endLocation: String?): RideData =
        requireData(
            api.bookRide(
                BookingRequest(
                    bookingAmount = amount,
                    platformId = platformId,
                    startLocation = startLocation?.ifBlank { null },
                    endLocation = endLocation?.ifBlank { null },
                )
            )
        )

    suspend fun startRide(id: Long): RideData = requireData(api.startRide(id))

    suspend fun endRide(id: Long): RideData = requireData(api.endRide(id))

    suspend fun syncLocations(points: List<LocationPoint>): LocationSyncData =
        requireData(api.syncLocations(LocationBatch(points)))

    /** The payload of a successful answer; a refused one throws with the server's message. */
    private fun <T : Any> requireData(response: ApiResponse<out T?>): T {
        // A false status throws first. A true status with null data then throws "The server sent
        // no data.", or the server's message if it sent one.
        if (!response.status) throw IllegalStateException(response.message ?: "Request failed.")
        return response.data ?: throw IllegalStateException(response.message ?: "The server sent no data.")
    }
}
