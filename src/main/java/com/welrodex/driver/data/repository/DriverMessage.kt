package com.welrodex.driver.data.repository

import com.google.gson.JsonParser
import java.io.IOException
import retrofit2.HttpException

/**
 * The text shown to the driver for a failed call: a call whose token was refused ended the session,
 * other HTTP errors carry the server's own message, and an I/O error means the server is out of reach.
 */
fun Throwable.driverMessage(): String = when (this) {
    is HttpException -> if (code() == 401 && response()?.raw()?.request?.header("Authorization") != null) "Session expired. Please sign in again." else
        runCatching { JsonParser.parseString(response()?.errorBody()?.string()).asJsonObject.get("message").asString }.getOrNull()
            ?: "Server error (${code()})"
    is IOException -> "Cannot reach the server. Check your connection."
    else -> message ?: "Something went wrong."
}
