package com.welrodex.driver.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Listens for session expiry, resets the UI state and sends the user back to sign-in.
 */
internal class SessionExpiryCollector(
    private val viewModel: DriverViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
                        // Only a true emission acts; false emissions leave state and navigation
                        // untouched.
                        if (value) {
                            // Replaces the whole state instead of copying, so loaded data and any
                            // loading flags are dropped.
                            viewModel._state.value = DriverUiState(
                                error = "Session expired. Please sign in again.",
                            )
                            viewModel._navigation.send("login")
                        }
                    }

}
