/*
 * Drives the driver app's screens. It keeps one DriverUiState in a StateFlow and sends route
 * strings through a channel that the UI collects. On startup it restores the session and falls
 * back to the tracker's cached day when the server call fails. User actions go through action,
 * which is guarded by busy, and data loads go through load, which is guarded by loading. After
 * each state-changing call, refreshFromServer reloads the day, dashboard and current ride and
 * passes the result to the tracker.
 */
package com.welrodex.driver.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welrodex.driver.data.model.RideData
import com.welrodex.driver.data.repository.DriverRepository
import com.welrodex.driver.data.repository.driverMessage
import com.welrodex.driver.tracking.TrackerController
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class DriverViewModel(
    internal val repository: DriverRepository,
    private val tracker: TrackerController
) : ViewModel() {
    /**
     * Every update copies the current value, so fields not named in copy keep their values.
     */
    internal val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    internal val _navigation = Channel<String>(Channel.BUFFERED)
    /**
     * With receiveAsFlow, each route is received by a single collector and is not replayed later,
     * unlike the state flow.
     */
    val navigation: Flow<String> = _navigation.receiveAsFlow()

    init {
        // The collection runs in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch { repository.tokenStore.sessionExpired.collect(SessionExpiryCollector(this@DriverViewModel)) }
        restore()
    }
    fun restore() = viewModelScope.launch {
        // This return happens before loading is set, so the finally block does not run and there
        // is no flag to reset.
        if (!repository.hasToken()) { _navigation.send("login"); return@launch }
        _state.value = _state.value.copy(loading = true, error = null)
        try { refreshFromServer(); _navigation.send("dashboard") }
        catch (error: Exception) {
            // If the failure also removed the stored token, the user goes to login instead of the
            // offline path; finally still clears loading.
            if (!repository.hasToken()) { _navigation.send("login"); return@launch }
            val cached = tracker.restoreCachedDay()
            // cached pairs a day with a ride. If there is no cache, the error text is shown;
            // otherwise an offline notice is shown. The dashboard opens in both cases.
            _state.value = _state.value.copy(day = cached?.first, activeRide = cached?.second, error = if (cached == null) error.driverMessage() else "Offline — last confirmed day restored; GPS is being saved")
            _navigation.send("dashboard")
        } finally { _state.value = _state.value.copy(loading = false) }
    }
    fun login(email: String, password: String) = signIn { repository.login(email.trim(), password) }
    fun register(name: String, email: String, password: String) = signIn { repository.register(name.trim(), email.trim(), password) }
    /**
     * The tracker is stopped before credentials are sent. A failed refresh is rethrown only when
     * no token was stored, so a successful sign-in still reaches the dashboard, with an error
     * message.
     */
    private fun signIn(call: suspend () -> Unit) = action("dashboard") {
        tracker.stop(); call()
        try { refreshFromServer() } catch (error: Exception) { if (!repository.hasToken()) throw error else _state.value = _state.value.copy(error = error.driverMessage()) }
    }
    /** Reloads the profile, and with it the stored driver, while a session is stored. */
    fun refreshEmailVerification() { if (repository.hasToken()) loadProfile() }
    /**
     * This runs only when no load or action is in progress, and it sets loading itself instead of
     * going through load.
     */
    fun refresh() { if (!_state.value.loading && !_state.value.busy) { _state.value = _state.value.copy(loading = true, error = null); viewModelScope.launch { try { refreshFromServer() } catch (error: Exception) { _state.value = _state.value.copy(error = error.driverMessage()) } finally { _state.value = _state.value.copy(loading = false) } } } }
    internal suspend fun refreshFromServer() {
        // The day comes from the current-day session and falls back to the dashboard's day. If
        // both are null, the day and ride are null.
        val day = repository.currentDay(); val dashboard = repository.dashboard(); val backendDay = day.session ?: dashboard.day; var ride: RideData? = null
        if (backendDay?.status == "DAY_ACTIVE" && backendDay.id != null) {
            val active = repository.rides(1, backendDay.sessionDate, "RIDE_ACTIVE")
            // The lookup prefers a RIDE_ACTIVE ride from page 1 that belongs to this session and
            // falls back to a BOOKED one. It stays null when the day is not DAY_ACTIVE or has no
            // id.
            ride = active.rides.firstOrNull { it.dailySessionId == backendDay.id } ?: repository.rides(1, backendDay.sessionDate, "BOOKED").rides.firstOrNull { it.dailySessionId == backendDay.id }
        }
        _state.value = _state.value.copy(dashboard = dashboard, day = backendDay, activeRide = ride, error = null)
        // The profile is fetched only when no driver id is stored, and its failure is ignored.
        if (repository.tokenStore.driverId() == null) runCatching { repository.profile() }
        // Persist the confirmed day so it can be restored when the server is unreachable.
        tracker.rememberConfirmedDay(backendDay, ride)
        // A BOOKED ride passes a null ride id, so the tracker is told about a ride only once it is
        // RIDE_ACTIVE.
        tracker.backendState(backendDay?.status == "DAY_ACTIVE", ride?.takeIf { it.status == "RIDE_ACTIVE" }?.id, backendDay?.id)
        tracker.scheduleSync()
    }
    fun startDay() = action("dashboard") { _state.value = _state.value.copy(day = repository.startDay()); tracker.backendState(true, null, _state.value.day?.id); refreshAfterAction() }
    fun loadPlatforms() = load { _state.value = _state.value.copy(platforms = repository.platforms()) }
    fun bookRide(amount: String, platformId: Long, startLocation: String?, endLocation: String?) = action(null) { val ride = repository.book(amount, platformId, startLocation, endLocation); _state.value = _state.value.copy(activeRide = ride, ride = ride); refreshAfterAction(); _navigation.send("ride/${ride.id}") }
    fun loadRide(id: Long) = load { _state.value = _state.value.copy(ride = repository.ride(id)) }
    fun loadAssignedRides(page: Int = 1) = load {
        val loaded = repository.assignedRides(page)
        // Page 1 replaces the list and later pages append to it. For example, 20 held plus 10 from
        // page 2 gives 30.
        val existing = if (page == 1) emptyList() else _state.value.assignedRides
        _state.value = _state.value.copy(assignedRides = existing + loaded.rides, assignedPage = loaded.page, assignedTotal = loaded.total)
    }
    fun startRide(id: Long) = action("ride/$id") { val ride = tracker.transition({ it.id }, action = StartRideCall(this, id)); _state.value = _state.value.copy(activeRide = ride, ride = ride); refreshAfterAction() }
    fun endRide(id: Long) = action("dashboard") { tracker.transition({ null }, action = EndRideCall(this, id)); _state.value = _state.value.copy(activeRide = null, ride = null); refreshAfterAction() }
    /**
     * The value returned by transition is stored as both day and summary, and its sessionDate
     * builds the summary route.
     */
    fun endDay(start: String, end: String, remark: String) = action(null) { val summary = tracker.transition({ null }, true, EndDayCall(this, start, end, remark)); _state.value = _state.value.copy(day = summary, summary = summary); refreshAfterAction(); _navigation.send("summary/${summary.sessionDate}") }
    fun loadSummary(date: String) = load { _state.value = _state.value.copy(summary = repository.summary(date)) }
    fun loadProfile() = load { _state.value = _state.value.copy(profile = repository.profile()) }
    /**
     * passwordChanged is reset even when action drops the call because the view model is busy.
     */
    fun changePassword(current: String, next: String, confirm: String) { _state.value = _state.value.copy(passwordChanged = false); action(null) { repository.changePassword(current, next, confirm); _state.value = _state.value.copy(passwordChanged = true) } }
    fun loadHistory(page: Int = 1) = load { val loaded = repository.rides(page); val existing = if (page == 1) emptyList() else _state.value.history; _state.value = _state.value.copy(history = existing + loaded.rides, historyPage = loaded.page, historyTotal = loaded.total) }
    /**
     * Replacing the state with a fresh DriverUiState drops all loaded data before the app returns
     * to login.
     */
    fun logout() { if (_state.value.busy) return; _state.value = _state.value.copy(busy = true); viewModelScope.launch { tracker.stop(); repository.logout(); _state.value = DriverUiState(); _navigation.send("login") } }
    fun clearError() { _state.value = _state.value.copy(error = null) }

    private suspend fun refreshAfterAction() {
        try {
            refreshFromServer()
        } catch (error: Exception) {
            // Rethrowing on a lost token makes the surrounding action fail instead of showing the
            // "Action saved" message.
            if (!repository.hasToken()) throw error
            // The action itself succeeded; only the follow-up refresh failed.
            _state.value = _state.value.copy(error = "Action saved. Could not refresh status: ${error.driverMessage()}")
        }
    }

    /**
     * Calls made while busy are dropped; DriverActionRunner navigates only after the block
     * succeeds with a destination.
     */
    private fun action(destination: String?, block: suspend () -> Unit) { if (_state.value.busy) return; _state.value = _state.value.copy(busy = true, error = null); viewModelScope.launch { DriverActionRunner(this@DriverViewModel, block, destination).run() } }
    /**
     * This checks only loading, so a load can run while an action is busy.
     */
    private fun load(block: suspend () -> Unit) { if (_state.value.loading) return; _state.value = _state.value.copy(loading = true, error = null); viewModelScope.launch { DriverLoadRunner(this@DriverViewModel, block).run() } }
    /**
     * The factory ignores modelClass and always builds a DriverViewModel, so the cast is
     * unchecked.
     */
    class Factory(private val repository: DriverRepository, private val tracker: TrackerController) : ViewModelProvider.Factory { @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = DriverViewModel(repository, tracker) as T }
}
