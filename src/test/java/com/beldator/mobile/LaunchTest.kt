/*
 * Checks what MainActivity does on launch and on incoming intents: loading the front-end with its
 * two JavaScript interfaces, asking for the notification permission, surviving rotation, and
 * turning view links and quick_action extras into an action string for the front-end.
 * MainActivity.pendingAction is static state shared by all tests, so clearPending empties it
 * before each one.
 */
package com.beldator.mobile

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun clearPending() {
        MainActivity.pendingAction = null
    }

    @Test
    fun launchLoadsFrontEndWithBridgesAndAsksForNotifications() {
        val activity = launchApp().get()
        val web = shadowOf(activity.webView())
        assertEquals(TauriActivity.FRONTEND_URL, web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("OrcaBridge"))
        assertNotNull(web.getJavascriptInterface("ipc"))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    @Test
    fun rotationKeepsTheLoadedFrontEnd() {
        val controller = launchApp()
        val activity = controller.get()
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = activity.resources.configuration.screenHeightDp
            screenHeightDp = activity.resources.configuration.screenWidthDp
        })
        // The same instance after the configuration change means the activity was not recreated,
        // so the loaded front-end is kept.
        assertSame(activity, controller.get())
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun deepLinkIsHandedToTheFrontEndOnce() {
        // %40 and %2F are decoded, the address is lowercased, and address and id are joined by "|"
        // after the "__mail__:" prefix.
        val bridge = launchApp(view("https://o.simmance.ai/m/Ann%40Example.com/AAMk%2F1")).get().bridge()
        assertEquals("__mail__:ann@example.com|AAMk/1", bridge.getPendingAction())
        // The action is handed over once: a second read gives an empty string.
        assertEquals("", bridge.getPendingAction())
    }

    @Test
    fun deepLinkRouting() {
        // Clears the static action and reads it right after launch, without going through the
        // bridge, so each case starts empty.
        fun routed(intent: Intent): String? {
            MainActivity.pendingAction = null
            launchApp(intent)
            return MainActivity.pendingAction
        }
        assertEquals("__inbox__:ann@example.com", routed(view("https://o.simmance.ai/i/ann@example.com")))
        assertNull(routed(view("https://o.simmance.ai/i/")))
        // A quick_action extra on a MAIN intent is taken as it stands.
        assertEquals("__compose__", routed(Intent(Intent.ACTION_MAIN).putExtra("quick_action", "__compose__")))
        // A mail link needs an address with '@' and an id; another host is not ours.
        assertNull(routed(view("https://o.simmance.ai/m/nobody/42")))
        assertNull(routed(view("https://o.simmance.ai/m/ann@example.com")))
        assertNull(routed(view("https://example.com/m/ann@example.com/42")))
    }

    @Test
    fun newIntentDispatchesOrcaActionEvent() {
        val controller = launchApp()
        // The apostrophe is escaped inside the quoted JavaScript string.
        controller.newIntent(Intent().putExtra("quick_action", "it's"))
        // The event is checked only after the main looper has run its pending tasks.
        idleMain()
        assertEquals(
            "window.dispatchEvent(new CustomEvent('orca-action', {detail: 'it\\'s'}))",
            shadowOf(controller.get().webView()).lastEvaluatedJavascript,
        )
        // A new intent reaches a running front-end directly, so no pending action is left for a
        // later read.
        assertNull(MainActivity.pendingAction)
    }
}
