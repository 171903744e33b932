/*
 * Gson maps accepted_ids and duplicate_ids into string lists, and rejected into a string map.
 */
package com.welrodex.driver.data.model

import com.google.gson.annotations.SerializedName

data class LocationSyncData(
    @SerializedName("accepted_ids") val acceptedIds: List<String>,
    @SerializedName("duplicate_ids") val duplicateIds: List<String>,
    val rejected: Map<String, String>
)
