package com.beldator.mobile

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun launchApp(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.webView(): WebView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The bridge object the activity attached to its WebView, as the front-end reaches it. */
fun MainActivity.bridge(): MainActivity.OrcaBridge =
    shadowOf(webView()).getJavascriptInterface("OrcaBridge") as MainActivity.OrcaBridge

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for work the app does off the main thread, running the main looper meanwhile. */
fun awaitTrue(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (condition()) return
        Thread.sleep(20)
    }
    idleMain()
    assertTrue("timed out waiting for $what", condition())
}
