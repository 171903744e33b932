/*
 * Company record with a numeric id, a name and an optional status.
 */
package com.welrodex.driver.data.model

data class Company(
    val id: Long,
    val name: String,
    val status: String?
)
