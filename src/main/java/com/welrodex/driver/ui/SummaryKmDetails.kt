/*
 * Shows one day's kilometre figures as labelled rows in a Compose column; invoke extends
 * ColumnScope, so an instance is called from inside a column.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.welrodex.driver.data.model.DayData

internal class SummaryKmDetails(private val day: DayData) {
    @Composable
    operator fun ColumnScope.invoke() {
        Detail("GPS KM", day.gpsTotalKm)
        Detail("Odometer KM", day.odometerKm)
        Detail("KM difference", day.kmDifference)
        Detail("KM amount", day.kmBasedAmount?.let { "₹$it" })
        // The odometer-check row is added only when the flag is non-null; true reads "Needs
        // review".
        day.kmMismatchFlag?.let { Detail("Odometer check", if (it) "Needs review" else "Within threshold") }
    }
}
