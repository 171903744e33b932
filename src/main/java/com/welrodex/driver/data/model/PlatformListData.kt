/*
 * Wraps the platforms JSON array as a Gson-mapped list of Platform entries.
 */
package com.welrodex.driver.data.model

data class PlatformListData(
    val platforms: List<Platform>
)
