/*
 * Starts the Compose UI, giving MainActivityContent the application's shared repository and
 * tracker together with this activity.
 */
package com.welrodex.driver

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as FleetDriverApp
        setContent { MainActivityContent(app.repository, app.tracker, this).Content() }
    }
}
