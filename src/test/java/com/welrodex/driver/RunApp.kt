package com.welrodex.driver

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a *Test: starts the app under Robolectric against the backend stand-in and prints its screen,
 * then plays each step of -Dsteps (separated by ';') and prints the screen again:
 * tap:Text, type:Label=value (type:#N=value for the Nth field), grant, location:on|off,
 * fix:lat,lng, upload, stub:stop, restart, wait:ms.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp : Device() {
    @Test fun run() {
        start()
        println("== start\n" + screenText())
        System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = (step.split(":", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "tap" -> tap(arg)
                "type" -> arg.split("=", limit = 2).let { type(it[0], it[1]) }
                "grant" -> grantLocation()
                "location" -> locationOn(arg != "off")
                "fix" -> arg.split(",").let { fix(it[0].toDouble(), it[1].toDouble()) }
                "upload" -> runUpload()
                "stub" -> stub?.stop()
                "restart" -> restart()
                "wait" -> settle(arg.toLong())
                else -> error("Unknown step: $step")
            }
            settle()
            println("== $step\n" + screenText())
        }
    }
}
