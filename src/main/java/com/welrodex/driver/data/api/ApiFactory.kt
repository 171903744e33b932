/*
 * Builds the Retrofit implementation of DriverApi over an OkHttp client with a 10 s connect
 * timeout and a 20 s read timeout. An interceptor adds a Bearer header from TokenStore to every
 * request and clears the store when the server answers 401 to a call made with a token.
 */
package com.welrodex.driver.data.api

import com.welrodex.driver.data.storage.TokenStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {

    /**
     * Retrofit needs a trailing slash here; the relative endpoint paths resolve under this prefix.
     * The system property fleetdriver.baseUrl points the app at another server, such as stubs/.
     */
    private const val BASE_URL = "https://api.example/fleetdriver/public/"

    fun create(store: TokenStore): DriverApi {

        val httpClient = OkHttpClient.Builder()

            .connectTimeout(
                10,
                TimeUnit.SECONDS
            )

            .readTimeout(
                20,
                TimeUnit.SECONDS
            )

            .addInterceptor {

                // The token is read on every request, so a login or logout takes effect without
                // rebuilding the client.
                val token = store.token()

                val request = it
                    .request()
                    .newBuilder()

                if (
                    !token.isNullOrBlank()
                ) {

                    request.header(
                        "Authorization",
                        "Bearer $token"
                    )
                }

                val response = it.proceed(
                    request.build()
                )

                // This tests for null, not blank. A blank stored token sends no header but still
                // triggers the clear on a 401.
                if (
                    response.code == 401 &&
                    token != null
                ) {

                    store.clear(
                        true
                    )
                }

                // The response goes back unchanged even after clearing, so the caller still sees
                // the 401.
                response
            }

            .build()

        // The property is read once per create call. Setting it after the API is built has no
        // effect on that instance.
        val retrofit = Retrofit.Builder()

            .baseUrl(System.getProperty("fleetdriver.baseUrl", BASE_URL))

            .client(httpClient)

            .addConverterFactory(
                GsonConverterFactory.create()
            )

            .build()

        return retrofit.create(
            DriverApi::class.java
        )
    }
}
