package com.ralmelin.arrowgo.data

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] on the main dispatcher, as the app's screens do, turning the main looper until it
 * ends. DataStore runs an edit's transform in its caller's context, so an edit started on the main
 * thread waits for the looper, and every later edit waits behind it: blocking the main thread on
 * the store (runBlocking) would hang, and a test that ends with one in flight would stall the next.
 */
fun <T> awaitOnMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.Main).async { block() }
    repeat(2_000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (job.isCompleted) return runBlocking { job.await() }
        Thread.sleep(5)
    }
    error("main-thread work never finished")
}
