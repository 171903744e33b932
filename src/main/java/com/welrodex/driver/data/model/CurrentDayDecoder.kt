package com.welrodex.driver.data.model

import com.google.gson.Gson
import com.google.gson.JsonObject

object CurrentDayDecoder {
    fun decode(payload: JsonObject): CurrentDayData {
        // Only an explicit JSON null session means the day has not started. A missing key goes on
        // to a full decode.
        if (payload.has("session") && payload.get("session").isJsonNull) {
            return CurrentDayData(status = "DAY_NOT_STARTED", session = null)
        }
        // The session object is parsed as DayData; without a session key, the whole payload is.
        return CurrentDayData(
            status = payload.get("status")?.asString,
            session = Gson().fromJson(payload.get("session") ?: payload, DayData::class.java)
        )
    }
}
