/*
 * One named platform entry; Gson reads is_default into the isDefault flag.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class Platform(
    val id: Long,
    val name: String,
    @SerializedName("is_default") val isDefault: Boolean
)
