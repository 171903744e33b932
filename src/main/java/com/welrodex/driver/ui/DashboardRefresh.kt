/*
 * Wraps the view model's refresh as a plain no-argument callback.
 */
package com.welrodex.driver.ui

import com.welrodex.driver.viewmodel.DriverViewModel

internal class DashboardRefresh(
    private val viewModel: DriverViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
