/*
 * Renders the top summary panel of a ride: a gradient header with the booking platform and a
 * status pill, then a labelled booking amount. It reads only fields of the given RideData and
 * keeps no state of its own.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrodex.driver.data.model.RideData

@Composable
fun RideAmountPanel(ride: RideData){
    Column(Modifier.background(Brush.linearGradient(listOf(Navy,Blue))).padding(18.dp)){
        // A null platform shows as Direct; weight(1f) gives the name all spare width, pushing the
        // translucent, fully rounded status pill to the row's end.
        Row(verticalAlignment=Alignment.CenterVertically){ Text(ride.platform?:"Direct", Modifier.weight(1f), color=Color.White, fontSize=18.sp, fontWeight=FontWeight.Bold); Surface(shape=RoundedCornerShape(50.dp), color=Color.White.copy(alpha=.18f)){ RideStatusText(ride) } }
        Spacer(Modifier.height(14.dp)); Text("BOOKING AMOUNT", color=Color.White.copy(alpha=.72f), fontSize=11.sp)
        // A null amount prints as ₹0.00; any other value follows the rupee sign as is.
        Text("₹${ride.bookingAmount ?: "0.00"}", color=Color.White, fontSize=27.sp, fontWeight=FontWeight.Bold)
    }
}
