package com.welrodex.driver

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : Device() {
    @Test fun freshStartOpensLogin() {
        start()
        see("Driver sign in")
    }
}
