/*
 * Starts the app's single activity: shows the splash screen, turns on edge-to-edge drawing, then
 * hosts the Compose AppRoot inside ArrowGoTheme.
 */
package com.ralmelin.arrowgo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralmelin.arrowgo.ui.AppRoot
import com.ralmelin.arrowgo.ui.theme.ArrowGoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ArrowGoTheme { AppRoot() }
        }
    }
}
