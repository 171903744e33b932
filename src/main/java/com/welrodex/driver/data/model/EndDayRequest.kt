/*
 * Carries start and end locations plus a remark, with Gson mapping snake_case keys; each field may
 * be null.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class EndDayRequest(
    @SerializedName("start_location") val startLocation: String?,
    @SerializedName("end_location") val endLocation: String?,
    val remark: String?,
)
