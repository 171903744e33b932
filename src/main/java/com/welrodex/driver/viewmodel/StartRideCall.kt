/*
 * Binds a ride id to the repository's startRide call, exposing it as a no-argument suspend
 * function.
 */
package com.welrodex.driver.viewmodel

import com.welrodex.driver.data.model.RideData

internal class StartRideCall(
    private val viewModel: DriverViewModel,
    private val id: Long,
) : suspend () -> RideData {

    override suspend fun invoke(): RideData {
        return viewModel.repository.startRide(id)
    }

}
