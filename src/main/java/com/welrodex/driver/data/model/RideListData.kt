/*
 * Holds one page of rides with its paging counters, and maps per_page to perPage.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class RideListData(
    val rides: List<RideData>,
    val page: Int,
    @SerializedName("per_page") val perPage: Int,
    val total: Int
)
