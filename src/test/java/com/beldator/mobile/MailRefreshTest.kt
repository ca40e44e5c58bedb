/*
 * Checks how OrcaMailData fills the inbox widget's snapshot from a MailBackend stub: registering
 * the device, fetching through the device RPC with a fallback to the owner RPC, registering again
 * when the stub has forgotten the device, and storing errors for the widget's caption. backend()
 * starts a stub with a chosen set of RPCs and keeps it so stop can close it, and configure passes
 * address and keys through the bridge as the front-end does. fetchNow is called directly, and its
 * Boolean result is read as success.
 */
package com.beldator.mobile

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.work.WorkerParameters
import backend.MailBackend
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailRefreshTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val launcher = shadowOf(AppWidgetManager.getInstance(app))
    private var backend: MailBackend? = null

    private fun backend(rpcs: Set<String> = MailBackend.ALL_RPCS) =
        MailBackend.load(File("stubs/servers/backend/mailboxes.json"), rpcs).also { backend = it }

    @After
    fun stop() {
        backend?.close()
    }

    /** The front-end hands over the backend's address and keys, as it does after sign-in. */
    private fun configure(url: String, anonKey: String = "anon-key") {
        val bridge = launchApp().get().bridge()
        bridge.setWidgetConfig(url, anonKey, """["Ann@Example.com"]""")
        bridge.setAutoConfig("sk-ant", url, "service-key")
    }

    @Test
    fun placedWidgetIsFilledFromTheBackend() {
        val b = backend()
        configure(b.url)
        // Placing a widget starts a fetch and a redraw, both awaited since they finish on other
        // threads.
        val id = launcher.createWidget(OrcaInboxWidget::class.java, R.layout.widget_inbox)
        awaitTrue("the snapshot") { OrcaMailData.readCached(app).snapshot != null }
        awaitTrue("the redraw") {
            launcher.getViewFor(id).findViewById<TextView>(R.id.inbox_unread).text.toString() == "1"
        }
        assertEquals(setOf(OrcaMailPushService.channelId(app)), b.roster("ann@example.com"))
        assertEquals("Budget", OrcaMailData.readCached(app).snapshot!!.items.first().subject)
        // Another account signs in: the earlier owner is not asked for a snapshot any more.
        launchApp().get().bridge().setWidgetConfig(b.url, "anon-key", """["zed@example.com"]""")
        // Once the owner changes, fetchNow no longer succeeds for the earlier one.
        assertFalse(OrcaMailData.fetchNow(app))
    }

    @Test
    fun missingDeviceRpcFallsBackToTheOwnerRpc() {
        // Without the device RPC, the order is: register, try the device RPC, then fall back to
        // the owner RPC.
        val b = backend(MailBackend.ALL_RPCS - "vc_get_mail_snapshot_device")
        configure(b.url)
        assertTrue(OrcaMailData.fetchNow(app))
        assertEquals(
            listOf("/rest/v1/rpc/vc_push_register_device", "/rest/v1/rpc/vc_get_mail_snapshot_device", "/rest/v1/rpc/vc_get_mail_snapshot"),
            b.log.filter { it.startsWith("/rest") },
        )
    }

    @Test
    fun forgottenDeviceIsRegisteredAgain() {
        val b = backend()
        configure(b.url)
        assertTrue(OrcaMailData.fetchNow(app))
        // Forgetting the channel and clearing the log leaves only the second fetch's calls: the
        // device snapshot comes back null, the device registers again, and the snapshot is
        // retried.
        b.forget(OrcaMailPushService.channelId(app))
        b.log.clear()
        // The stored registration is fresh, so only the snapshot's null answer forces a new one.
        assertTrue(OrcaMailData.fetchNow(app))
        assertEquals(
            listOf("vc_get_mail_snapshot_device", "vc_push_register_device", "vc_get_mail_snapshot_device"),
            b.log.map { it.substringAfterLast('/') },
        )
    }

    @Test
    fun failuresAreShownInTheCaption() {
        // Nothing listens on port 1, so the fetch fails and the caption reads "Offline"; a wrong
        // anon key instead gives "Couldn't refresh".
        configure("http://127.0.0.1:1")
        assertFalse(OrcaMailData.fetchNow(app))
        assertEquals("Offline", OrcaMailData.readCached(app).error)

        configure(backend().url, anonKey = "not-this-project")
        assertFalse(OrcaMailData.fetchNow(app))
        assertEquals("Couldn't refresh", OrcaMailData.readCached(app).error)
    }

    @Test
    fun workerWithoutWidgetsFetchesNothing() {
        val b = backend()
        configure(b.url)
        b.log.clear()
        // With no widget placed, the worker makes no request and leaves the snapshot empty.
        OrcaMailRefreshWorker(app, WorkerParameters("orca-mail-widgets-periodic")).doWork()
        assertEquals(emptyList<String>(), b.log)
        assertEquals(null, OrcaMailData.readCached(app).snapshot)
    }
}
