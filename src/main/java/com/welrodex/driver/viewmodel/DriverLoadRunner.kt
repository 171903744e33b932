package com.welrodex.driver.viewmodel

import com.welrodex.driver.data.repository.driverMessage

internal class DriverLoadRunner(
    private val viewModel: DriverViewModel,
    private val block: suspend () -> Unit,
) {

    suspend fun run() {
        try {
            block()
        } catch (e: Exception) {
            // On failure the existing state is kept and only the error changes.
            viewModel._state.value = viewModel._state.value.copy(
                error = e.driverMessage(),
            )
        } finally {
            // Cleared on success and failure, so loading never stays on.
            viewModel._state.value = viewModel._state.value.copy(loading = false)
        }
    }

}
