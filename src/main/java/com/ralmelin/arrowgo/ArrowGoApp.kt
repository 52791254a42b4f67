/*
 * Provides one app-wide ProgressRepository, created lazily on first access.
 */
package com.ralmelin.arrowgo

import android.app.Application
import com.ralmelin.arrowgo.data.ProgressRepository

class ArrowGoApp : Application() {
    val repository: ProgressRepository by lazy { ProgressRepository(this) }
}
