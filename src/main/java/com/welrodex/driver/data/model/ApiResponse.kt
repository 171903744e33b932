/*
 * Generic response wrapper holding a status flag, an optional message and an optional payload.
 */
package com.welrodex.driver.data.model

data class ApiResponse<T>(
    val status: Boolean,
    val message: String?,
    val data: T?
)
