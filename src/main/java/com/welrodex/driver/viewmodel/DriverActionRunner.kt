package com.welrodex.driver.viewmodel

import com.welrodex.driver.data.repository.driverMessage

internal class DriverActionRunner(
    private val viewModel: DriverViewModel,
    private val block: suspend () -> Unit,
    private val destination: String? = null,
) {

    suspend fun run() {
        try {
            block()
            // Navigation happens only when the block finishes without throwing.
            if (destination != null) {
                viewModel._navigation.send(destination)
            }
        } catch (e: Exception) {
            val msg = e.driverMessage()
            // Best-effort resync with the server; its own failure is ignored.
            if (viewModel.repository.hasToken()) runCatching { viewModel.refreshFromServer() }
            // Reads the state again after the refresh, so refreshed data is kept alongside the
            // error.
            viewModel._state.value = viewModel._state.value.copy(error = msg)
        } finally {
            // Runs on success and failure alike, so busy is always cleared.
            viewModel._state.value = viewModel._state.value.copy(busy = false)
        }
    }

}
