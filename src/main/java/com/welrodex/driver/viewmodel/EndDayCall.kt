/*
 * Packages an end-of-day repository call as a no-argument suspend function that returns the
 * resulting DayData.
 */
package com.welrodex.driver.viewmodel

import com.welrodex.driver.data.model.DayData

internal class EndDayCall(
    private val viewModel: DriverViewModel,
    private val start: String,
    private val end: String,
    private val remark: String,
) : suspend () -> DayData {

    override suspend fun invoke(): DayData {
        // Surrounding whitespace is stripped from all three inputs before sending.
        return viewModel.repository.endDay(start.trim(), end.trim(), remark.trim())
    }

}
