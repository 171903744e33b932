/*
 * Lays out a day's start and end locations, an optional remark, and the start and end odometer
 * readings as stacked rows in a Compose column, with invoke on ColumnScope so it runs inside one.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrodex.driver.data.model.DayData

internal class SummaryStartEndDetails(private val day: DayData) {
    @Composable
    operator fun ColumnScope.invoke() {
        Detail("Start location", day.startLocation)
        Detail("End location", day.endLocation)
        // The spacer and both remark texts appear only for a non-null remark with some
        // non-whitespace text; a remark of spaces alone shows nothing.
        day.remark?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text("Remark", color = Color(0xFF728197), fontSize = 12.sp)
            Text(it, color = Navy, fontSize = 14.sp)
        }
        Detail("Start odometer", day.startOdometer)
        Detail("End odometer", day.endOdometer)
    }
}
