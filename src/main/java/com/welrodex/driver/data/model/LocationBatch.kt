/*
 * Wraps a list of LocationPoint values so they travel together as one object under "points".
 */
package com.welrodex.driver.data.model

data class LocationBatch(
    val points: List<LocationPoint>,
)
