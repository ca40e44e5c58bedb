/*
 * Drives OrcaMailPushService, OrcaMailPushWorker and OrcaMailNotifier against a MailBackend stub
 * loaded from a JSON fixture. The tests cover the realtime socket's join, heartbeat, reconnect and
 * backoff, the catch-up that fetches mail missed while away, the claim shared with the front-end,
 * and the notification actions. configure marks the device online, stores the backend address and
 * keys through the bridge, then pauses the activity so push switches to watching. Tests start the
 * service as the system would, add mail to the stub, and read results from mail-channel
 * notifications, the bridge's status JSON and the stub's log.
 */
package com.beldator.mobile

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkerParameters
import backend.MailBackend
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MailPushTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val owner = "ann@example.com"
    private lateinit var backend: MailBackend
    private lateinit var bridge: MainActivity.OrcaBridge
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Only some tests start the service, so stop destroys it only when one was built.
     */
    private var service: ServiceController<OrcaMailPushService>? = null

    @Before
    fun configure() {
        // The device is online.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        backend = MailBackend.load(File("stubs/servers/backend/mailboxes.json"))
        activity = launchApp()
        bridge = activity.get().bridge()
        // A JSON array holding a single owner; every test adds mail and checks rosters under this
        // address.
        bridge.setWidgetConfig(backend.url, "anon-key", """["$owner"]""")
        bridge.setAutoConfig("sk-ant", backend.url, "service-key")
        // The app goes to the background: push switches to watching.
        activity.pause()
    }

    @After
    fun stop() {
        service?.destroy()
        backend.close()
    }

    /**
     * The state values seen in these tests are "connected", "reconnecting" and "off".
     */
    private fun state() = JSONObject(bridge.getMailPushStatus()).getString("state")

    /** The system's part: it creates the service the app asked for last and hands it that start. */
    private fun startService(): OrcaMailPushService {
        // Drains the queue of started services and keeps the last, since earlier starts may still
        // be queued; last() throws if nothing was started.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(OrcaMailPushService::class.java.name, intent.component!!.className)
        // Flags 0 and start id 1; the later QUIET start reuses this controller with start id 2.
        return Robolectric.buildService(OrcaMailPushService::class.java, intent).also { service = it }
            .create().startCommand(0, 1).get()
    }

    private fun mail(id: String, subject: String, receivedAt: Long = System.currentTimeMillis()) =
        JSONObject().put("id", id).put("from_name", "Bob Lee").put("from_address", "bob@lee.org")
            .put("subject", subject).put("preview", "Hi  there").put("received_at_ms", receivedAt)

    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == OrcaMailNotifier.CHANNEL_MAIL }

    private fun subjects() = posted().map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun advance(ms: Long) {
        // Moves the virtual clock, then runs the main-looper tasks that have come due, such as
        // heartbeat and reconnect timers.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        idleMain()
    }

    @Test
    fun watchesJoinsHeartbeatsNotifiesAndCatchesUpAfterReconnect() {
        val svc = startService()
        assertEquals("Watching for new mail",
            shadowOf(svc).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Polled, since the socket works on other threads.
        awaitTrue("the join") { state() == "connected" }
        assertTrue(JSONObject(bridge.getMailPushStatus()).getBoolean("running"))
        // The stub's roster for the owner holds exactly this device's channel id.
        assertEquals(setOf(OrcaMailPushService.channelId(app)), backend.roster(owner))

        backend.addMail(owner, mail("n1", "Lunch?"))
        awaitTrue("the notification") { subjects() == listOf("Lunch?") }
        val n = posted().single()
        assertEquals("Bob Lee", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lunch?\nHi there", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The index of each action in this order is what
        // notificationActionsReachTheMailActionFunction passes to act: 0 read, 1 archive, 2
        // delete, 3 reply.
        assertEquals(listOf("Read", "Archive", "Delete", "Reply"), n.actions.map { it.title.toString() })
        assertEquals("reply_text", n.actions[3].remoteInputs.single().resultKey)

        // Moving on 25 seconds of virtual time brings at least one heartbeat frame into the stub's
        // log.
        advance(25_000)
        awaitTrue("a heartbeat") { "ws heartbeat phoenix" in backend.log }

        // The app comes to the front: the service goes quiet, dropping its notification, still connected.
        activity.resume()
        // Resuming asks the service, through a QUIET start, to leave the foreground while staying
        // connected.
        val quiet = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals("com.beldator.mobile.mailpush.QUIET", quiet.action)
        service!!.withIntent(quiet).startCommand(0, 2)
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertEquals("connected", state())

        // Away: the server closes the channel and mail arrives meanwhile; the reconnect catches up.
        backend.closeChannels()
        // The state must read reconnecting before mail is added, so the new mail can only reach
        // the device through catch-up.
        awaitTrue("the drop") { state() == "reconnecting" }
        backend.addMail(owner, mail("n2", "While away"))
        // The real sleep gives the socket thread time to notice the close before the virtual clock
        // passes the reconnect delay.
        Thread.sleep(200)
        advance(1_300)
        // Both subjects appear once: the catch-up posts "While away" without posting "Lunch?"
        // again.
        awaitTrue("the catch-up") { subjects().sorted() == listOf("Lunch?", "While away") }
        assertEquals("connected", state())

        bridge.setMailPushEnabled(false)
        assertEquals("off", state())
        // Turning push off sets the state at once and stops the service.
        assertEquals(OrcaMailPushService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun refusedJoinBacksOff() {
        // A different anon key makes the stub refuse the join, leaving the state at reconnecting.
        bridge.setWidgetConfig(backend.url, "rotated-anon-key", """["$owner"]""")
        startService()
        awaitTrue("the refusal") { state() == "reconnecting" }
        val joins = { backend.log.count { it.startsWith("ws phx_join") } }
        assertEquals(1, joins())
        Thread.sleep(200)
        // After 900 ms of virtual time there is still one join, and after 1,300 ms there are two,
        // so the first retry delay lies between the two; the sleeps let background threads act on
        // whatever timer fired.
        advance(900)
        Thread.sleep(200)
        assertEquals(1, joins())
        advance(400)
        awaitTrue("the second try") { joins() == 2 }
    }

    @Test
    fun workerStartsTheServiceAndCatchesUp() {
        backend.addMail(owner, mail("w0", "Seen before"))
        // With no watermark yet, this run only records one, so w0 is never notified.
        OrcaMailPushService.catchUp(app, OrcaMailPushService.config(app)!!) // sets the watermark
        backend.addMail(owner, mail("w1", "Overnight"))
        // Cleared so that the next start seen is the worker's own.
        shadowOf(app).clearStartedServices()
        // doWork is called directly and runs to completion before the checks.
        OrcaMailPushWorker(app, WorkerParameters("orca-mail-push-periodic")).doWork()
        assertEquals(OrcaMailPushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(listOf("Overnight"), subjects())
    }

    @Test
    fun catchUpRules() {
        val cfg = OrcaMailPushService.config(app)!!
        // One hour in milliseconds, used to age mail against the six-hour limit.
        val hour = 3_600_000L
        // A first run only sets the watermark.
        backend.addMail(owner, mail("c1", "Before install"))
        OrcaMailPushService.catchUp(app, cfg)
        assertEquals(emptyList<String>(), subjects())
        // Mail over six hours old is passed over, newer mail notified, once.
        backend.addMail(owner, mail("c2", "Stale", System.currentTimeMillis() - 7 * hour))
        backend.addMail(owner, mail("c3", "Fresh", System.currentTimeMillis() - 5 * hour))
        OrcaMailPushService.catchUp(app, cfg)
        // The second run finds nothing new, so "Fresh" is posted once only.
        OrcaMailPushService.catchUp(app, cfg)
        assertEquals(listOf("Fresh"), subjects())
        // The watermark never goes back: a late old row is not fetched again.
        val watermark = { app.getSharedPreferences("orca_mail_push", Context.MODE_PRIVATE).getLong("last_push_id", -1) }
        // Three rows were added, and the watermark holds 3 although the stale row was skipped.
        assertEquals(3L, watermark())
        // Delivering a row with id 1 leaves the watermark at 3.
        OrcaMailPushService.deliver(app, MailPushItem(1, owner, "c1", "", "", "Late", "", 0))
        assertEquals(3L, watermark())
    }

    @Test
    fun frontEndAndServiceClaimAMailOnce() {
        // Whichever side claims a message first shows it: the front-end's claim of k1 stops the
        // service from posting it, and the service's delivery of k2 makes the front-end's later
        // claim fail.
        assertTrue(bridge.claimMailNotification(owner, "k1"))
        OrcaMailPushService.deliver(app, MailPushItem(7, owner, "k1", "Bob", "", "Claimed", "", 0))
        OrcaMailPushService.deliver(app, MailPushItem(8, owner, "k2", "Bob", "", "Mine", "", 0))
        assertEquals(listOf("Mine"), subjects())
        assertFalse(bridge.claimMailNotification(owner, "k2"))
    }

    @Test
    fun notificationActionsReachTheMailActionFunction() {
        // Registers this device's channel with the stub; the channel id then travels in each
        // action sent.
        OrcaMailPushService.register(app, OrcaMailPushService.config(app)!!)
        // Maps the owner to account_1, which is sent as account_id with the reply.
        bridge.setMailAccountSlots("""{"$owner":"account_1"}""")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Posts the item, fires one of its actions as a tap would, and waits until the
        // notification is no longer ongoing, which marks the outcome as shown; returns the text
        // then on the notification.
        fun act(item: MailPushItem, index: Int, reply: String? = null): String {
            OrcaMailPushService.deliver(app, item)
            val action = nm.getNotification(OrcaMailNotifier.notificationId(item)).actions[index]
            val fill = Intent()
            // Packs the reply under the reply_text key that the action's RemoteInput declares.
            if (reply != null) RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence("reply_text", reply) })
            action.actionIntent.send(app, 0, fill)
            idleMain()
            var text = ""
            awaitTrue("the outcome") {
                val n = nm.getNotification(OrcaMailNotifier.notificationId(item))
                text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                n.flags and Notification.FLAG_ONGOING_EVENT == 0
            }
            return text
        }
        val m1 = MailPushItem(1, owner, "m1", "Bob Lee", "bob@lee.org", "Budget", "", 0)
        assertEquals("Marked as read", act(m1, 0))
        assertTrue(backend.item(owner, "m1")!!.getBoolean("is_read"))

        // A blank reply fails without reaching the stub: only the read action has been recorded.
        assertEquals("Couldn't send the reply. Tap to open.", act(m1.copy(messageId = "blank"), 3, reply = "  "))
        assertEquals(1, backend.actions.size)
        val r1 = MailPushItem.from(backend.addMail(owner, mail("r1", "Meet?")))!!
        assertEquals("Reply sent", act(r1, 3, reply = "Sure, Friday"))
        // The exact action payload the stub receives, key order included, with track_opens set and
        // the account slot attached.
        assertEquals(
            JSONObject().put("channel_id", OrcaMailPushService.channelId(app)).put("mailbox", owner).put("message_id", "r1")
                .put("action", "reply").put("text", "Sure, Friday").put("track_opens", true).put("account_id", "account_1").toString(),
            backend.actions.last().toString(),
        )
        assertEquals("Archived", act(MailPushItem.from(backend.addMail(owner, mail("a1", "Old news")))!!, 1))
        // Archiving removes the message from the stub's mailbox.
        assertEquals(null, backend.item(owner, "a1"))
        // The "gone" id belongs to no message added in this test, and delete shows its failure
        // text.
        assertEquals("Couldn't delete. Tap to open.", act(m1.copy(messageId = "gone"), 2))
    }

    @Test
    fun socketAddressAndAvatarRules() {
        // https becomes wss and http becomes ws, the realtime path is appended, and the key is
        // URL-encoded, so "+" turns into %2B.
        assertEquals("wss://db.example/realtime/v1/websocket?apikey=a%2Bb", OrcaMailPush.socketUrl("https://db.example", "a+b"))
        assertEquals("ws://127.0.0.1:9/realtime/v1/websocket?apikey=k", OrcaMailPush.socketUrl("http://127.0.0.1:9", "k"))
        assertEquals("JS", OrcaMailPush.initials("John Smith", "js@x.com"))
        // Quotes are dropped and the first letters are taken as they appear and uppercased, giving
        // "SJ" for "smith, john".
        assertEquals("SJ", OrcaMailPush.initials("\"smith, john\"", null))
        // With an empty name the address's first letter is used.
        assertEquals("X", OrcaMailPush.initials("", "xavier@x.com"))
        val colours = OrcaMailPush.AVATAR_COLOURS.map { it.toInt() }
        assertTrue(colours.toSet().size > 1 && OrcaMailPush.avatarColour("Bob@Lee.org") in colours)
        // The colour ignores case and surrounding spaces in the address.
        assertEquals(OrcaMailPush.avatarColour("bob@lee.org"), OrcaMailPush.avatarColour(" BOB@lee.org "))
    }
}
