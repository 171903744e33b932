package com.welrodex.driver.data.storage

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in session: the API token and the driver it belongs to, kept in private prefs. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("driver_session", Context.MODE_PRIVATE)
    private val _driverId = MutableStateFlow(driverId())
    val driverIdFlow: StateFlow<Long?> = _driverId.asStateFlow()
    private val _sessionExpired = MutableStateFlow(false)
    /** Turns true when a call made with the stored token was refused; a new sign-in resets it. */
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    fun token(): String? = prefs.getString("token", null)

    fun driverId(): Long? = if (prefs.contains("driver_id")) prefs.getLong("driver_id", 0L) else null

    fun save(token: String, driverId: Long?) {
        prefs.edit().clear().putString("token", token).apply { driverId?.let { putLong("driver_id", it) } }.commit()
        _driverId.value = driverId
        _sessionExpired.value = false
    }

    fun rememberDriver(id: Long) {
        prefs.edit().putLong("driver_id", id).commit()
        _driverId.value = id
    }

    fun clear(expired: Boolean = false) {
        prefs.edit().clear().commit()
        _driverId.value = null
        if (expired) _sessionExpired.value = true
    }
}
