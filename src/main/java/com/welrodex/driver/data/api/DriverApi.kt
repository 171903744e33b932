/*
 * Declares the driver backend as Retrofit suspend calls, each returning an ApiResponse wrapper.
 * Paths are relative, so they resolve under the base URL set in ApiFactory. No method takes a
 * token parameter: authorization is added by the client's interceptor. The endpoints cover
 * sign-in, profile, the work-day lifecycle, rides, platforms and the upload of batched location
 * points.
 */
package com.welrodex.driver.data.api

import com.welrodex.driver.data.model.ApiResponse
import com.welrodex.driver.data.model.BookingRequest
import com.welrodex.driver.data.model.ChangePasswordRequest
import com.welrodex.driver.data.model.DashboardData
import com.welrodex.driver.data.model.DayData
import com.welrodex.driver.data.model.EndDayRequest
import com.welrodex.driver.data.model.LocationBatch
import com.welrodex.driver.data.model.LocationSyncData
import com.welrodex.driver.data.model.LoginData
import com.welrodex.driver.data.model.LoginRequest
import com.welrodex.driver.data.model.PlatformListData
import com.welrodex.driver.data.model.ProfileData
import com.welrodex.driver.data.model.RegisterRequest
import com.welrodex.driver.data.model.RideData
import com.welrodex.driver.data.model.RideListData
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DriverApi {

    /**
     * Login and register both return LoginData, so the caller can store a session the same way
     * after either one.
     */
    @POST("api/driver/login")
    suspend fun login(
        @Body request: LoginRequest
    ): ApiResponse<LoginData>

    @POST("api/driver/register")
    suspend fun register(
        @Body request: RegisterRequest
    ): ApiResponse<LoginData>

    /**
     * Sends no body. The server identifies the session only from the Authorization header.
     */
    @POST("api/driver/logout")
    suspend fun logout(): ApiResponse<Any?>

    @GET("api/driver/profile")
    suspend fun profile():
            ApiResponse<ProfileData>

    @POST("api/driver/profile/password")
    suspend fun changePassword(

        @Body request: ChangePasswordRequest

    ): ApiResponse<Any?>

    @GET("api/driver/dashboard")
    suspend fun dashboard():
            ApiResponse<DashboardData>

    @POST("api/driver/day/start")
    suspend fun startDay():
            ApiResponse<DayData>

    @POST("api/driver/day/end")
    suspend fun endDay(

        @Body request: EndDayRequest

    ): ApiResponse<DayData>

    /**
     * Returns a raw, nullable JsonObject rather than a typed model, so the caller must parse it
     * and handle a null body.
     */
    @GET("api/driver/day/current")
    suspend fun currentDay():
            ApiResponse<JsonObject?>

    /**
     * Retrofit URL-encodes the date value before inserting it into the path segment.
     */
    @GET("api/driver/day/{date}")
    suspend fun summary(

        @Path("date")
        date: String

    ): ApiResponse<DayData>

    @GET("api/driver/rides/assigned")
    suspend fun assignedRides(

        @Query("page")
        page: Int

    ): ApiResponse<RideListData>

    /**
     * Retrofit leaves out query parameters whose value is null. For example, rides(1) sends only
     * page=1, while rides(1, status = "X") adds status as well.
     */
    @GET("api/driver/rides")
    suspend fun rides(

        @Query("page")
        page: Int,

        @Query("date")
        date: String? = null,

        @Query("status")
        status: String? = null

    ): ApiResponse<RideListData>

    @GET("api/driver/rides/{id}")
    suspend fun ride(

        @Path("id")
        id: Long

    ): ApiResponse<RideData>

    /**
     * Start and end are bodyless POSTs. The ride is chosen only by the id in the path.
     */
    @POST("api/driver/rides/{id}/start")
    suspend fun startRide(

        @Path("id")
        id: Long

    ): ApiResponse<RideData>

    @POST("api/driver/rides/{id}/end")
    suspend fun endRide(

        @Path("id")
        id: Long

    ): ApiResponse<RideData>

    @GET("api/driver/platforms")
    suspend fun platforms():
            ApiResponse<PlatformListData>

    @POST("api/driver/rides/book")
    suspend fun bookRide(

        @Body request: BookingRequest

    ): ApiResponse<RideData>

    /**
     * Takes a batch built from queued rows via LocalLocationPoint.forApi. The LocationSyncData
     * result is what the queue uses to decide which rows to mark synced or failed.
     */
    @POST("api/driver/location/sync")
    suspend fun syncLocations(

        @Body request: LocationBatch

    ): ApiResponse<LocationSyncData>
}
