/*
 * Holds a driver's identity and contact fields; only id and name are non-nullable.
 */
package com.welrodex.driver.data.model

data class Driver(
    val id: Long,
    val name: String,
    val mobile: String?,
    val email: String?,
    val status: String?,
)
