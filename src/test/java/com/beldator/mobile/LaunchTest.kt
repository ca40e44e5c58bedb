package com.beldator.mobile

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun clearPending() {
        MainActivity.pendingAction = null
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webView(activity: MainActivity) =
        activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun launchLoadsFrontEndWithBridgesAndAsksForNotifications() {
        val activity = launch().get()
        val web = shadowOf(webView(activity))
        assertEquals(TauriActivity.FRONTEND_URL, web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("OrcaBridge"))
        assertNotNull(web.getJavascriptInterface("ipc"))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }
}
