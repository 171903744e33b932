/*
 * Adds source, route, vehicle and optional remark rows for a ride into the caller's Column.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.welrodex.driver.data.model.RideData

@Composable
fun ColumnScope.RideSourceDetails(ride: RideData){
    // Any sourceType other than COMPANY_ASSIGNED, null included, reads as Driver booking.
    Detail("Source", if(ride.sourceType=="COMPANY_ASSIGNED") "Company assigned" else "Driver booking")
    Detail("Start location", ride.startLocation); Detail("End location", ride.endLocation); Detail("Vehicle", ride.vehicleRegistration)
    if(!ride.remark.isNullOrBlank()) Detail("Remark", ride.remark)
}
