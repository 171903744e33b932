/*
 * Shows a day's status code as a small white semibold label, turned into readable text.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrodex.driver.data.model.DayData

internal class DashboardDayStatus(
    private val day: DayData?,
) {
    @Composable
    operator fun invoke() {
        // A null day falls back to DAY_NOT_STARTED, and underscores become spaces, so this
        // displays as "DAY NOT STARTED".
        val status = day?.status ?: "DAY_NOT_STARTED"
        Text(
            status.replace('_', ' '),
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

}
