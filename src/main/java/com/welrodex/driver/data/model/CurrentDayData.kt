/*
 * Current-day result, which CurrentDayDecoder fills with status DAY_NOT_STARTED and a null session
 * when the payload's session is null.
 */
package com.welrodex.driver.data.model

data class CurrentDayData(
    val status: String?,
    val session: DayData?
)
