package com.beldator.mobile

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Process
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.service.notification.StatusBarNotification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.AlarmClock
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.WindowInsetsController
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.OrcaBridge

    @Before
    fun launch() {
        activity = launchApp().get()
        bridge = activity.bridge()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)

    @Test
    fun moveToBackSendsTaskBack() {
        assertTrue(bridge.moveToBack())
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun permissionStatusAndRequests() {
        grant(Manifest.permission.SEND_SMS)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "com.beldator.mobile/com.beldator.mobile.NotificationCaptureService")
        val status = JSONObject(bridge.getPermissionStatus())
        assertEquals(listOf(false, false, true, false, true),
            listOf("notifications", "contacts", "sms", "call", "notificationListener").map { status.getBoolean(it) })

        bridge.requestCorePermissions()
        assertEquals(
            listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun settingsPagesOpen() {
        bridge.openAppInfo()
        started().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.beldator.mobile", it.dataString)
        }
        bridge.openNotificationListenerSettings()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        assertTrue(bridge.requestIgnoreBatteryOptimisations())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
        assertTrue(bridge.openNotificationChannelSettings("mail"))
        started().let {
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, it.action)
            assertEquals("mail", it.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        }
    }

    /** The device's SMS service (Robolectric has none): a subscription without IMS. */
    private fun deviceSmsService() {
        val iSms = Class.forName("com.android.internal.telephony.ISms")
        val service = Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, m, _ ->
            when (m.returnType) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; else -> null }
        }
        val tm = TelephonyManager::class.java
        tm.getDeclaredField("sServiceHandleCacheEnabled").apply { isAccessible = true }.set(null, true)
        tm.getDeclaredField("sISms").apply { isAccessible = true }.set(null, service)
    }

    @Test
    fun smsAndCallsNeedTheirPermissions() {
        deviceSmsService()
        assertFalse(bridge.sendSms("+441234", "hi"))
        assertFalse(bridge.makePhoneCall("+441234"))
        grant(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
        val long = "x".repeat(200)
        assertTrue(bridge.sendSms("+441234", long))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+441234", sent.destinationAddress)
        assertEquals(long, sent.parts.joinToString(""))
        assertEquals(2, sent.parts.size)
        assertTrue(bridge.makePhoneCall("+441234"))
        started().let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel", it.scheme)
            assertEquals("+441234", it.data!!.schemeSpecificPart)
        }
        assertTrue(bridge.makePhoneCall("*100#"))
        assertEquals("*100#", started().data!!.schemeSpecificPart)
    }

    @Test
    fun navigationAlarmAndTimerIntents() {
        assertTrue(bridge.launchNavigation("10 Downing St"))
        assertEquals("geo:0,0?q=10%20Downing%20St", started().dataString)

        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation") })
        assertTrue(bridge.launchNavigation("10 Downing St"))
        started().let {
            assertEquals("google.navigation:q=10%20Downing%20St", it.dataString)
            assertEquals("com.google.android.apps.maps", it.`package`)
        }

        assertTrue(bridge.setAlarm(7, 30, "Run"))
        started().let {
            assertEquals(AlarmClock.ACTION_SET_ALARM, it.action)
            assertEquals(listOf(7, 30), listOf(it.getIntExtra(AlarmClock.EXTRA_HOUR, -1), it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1)))
        }
        assertTrue(bridge.setTimer(90, "Tea"))
        started().let {
            assertEquals(AlarmClock.ACTION_SET_TIMER, it.action)
            assertEquals(90, it.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
            assertEquals("Tea", it.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        }
    }

    @Test
    fun otherAppsLaunchWhenInstalled() {
        val other = ComponentName("com.example.notes", "com.example.notes.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForActivity(other,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(bridge.isAppInstalled("com.example.notes"))
        assertTrue(bridge.launchApp("com.example.notes"))
        assertEquals(other, started().component)
        assertFalse(bridge.isAppInstalled("com.example.missing"))
        assertFalse(bridge.launchApp("com.example.missing"))
    }

    @Test
    fun capturedNotificationsAreListedCountedClearedAndAnswered() {
        val listener = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        NotificationCaptureService.clearNotifications(null)
        val replies = mutableListOf<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                replies += RemoteInput.getResultsFromIntent(i)!!.getCharSequence("answer").toString()
            }
        }, IntentFilter("chat.REPLY"), Context.RECEIVER_EXPORTED)
        val reply = PendingIntent.getBroadcast(app, 0, Intent("chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        fun post(pkg: String, id: Int, title: String, at: Long, withReply: Boolean = false) {
            val n = Notification.Builder(app, "chat").setContentTitle(title).setContentText("text $id").apply {
                if (withReply) addAction(Notification.Action.Builder(null, "Reply", reply)
                    .addRemoteInput(RemoteInput.Builder("answer").build()).build())
            }.build()
            listener.onNotificationPosted(StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, at))
        }
        post("com.chat", 1, "Ann", 1_000, withReply = true)
        post("com.mail", 2, "Bob", 2_000)
        post("com.chat", 3, "Cy", 3_000)

        val all = JSONArray(bridge.getNotifications("", 0))
        assertEquals(listOf("Cy", "Bob", "Ann"), (0 until all.length()).map { all.getJSONObject(it).getString("title") })
        assertEquals("Cy", JSONArray(bridge.getNotifications("com.chat", 1)).getJSONObject(0).getString("title"))
        assertEquals(2, bridge.getNotificationCount("com.chat"))
        val ann = all.getJSONObject(2)
        assertTrue(ann.getBoolean("canReply"))
        assertTrue(bridge.replyToNotification(ann.getString("key"), "On my way"))
        idleMain()
        assertEquals(listOf("On my way"), replies)
        assertFalse(bridge.replyToNotification(all.getJSONObject(1).getString("key"), "no reply action"))

        bridge.clearNotifications("com.chat")
        assertEquals(1, bridge.getNotificationCount(""))
        assertFalse(bridge.replyToNotification(ann.getString("key"), "gone"))
    }

    /** The device's contacts, as its contacts provider serves them. */
    class DeviceContacts : ContentProvider() {
        private val people = listOf(
            Triple("1", "Ann Lee", listOf("+4411", "+4412")) to "ann@x.com",
            Triple("2", "Bob Annan", emptyList<String>()) to "bob@x.com",
            Triple("3", "Cy Ray", listOf("+4413")) to "cy@x.com",
        )

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val arg = args!![0]
            val c = MatrixCursor(projection)
            for ((p, email) in people) when (uri) {
                Contacts.CONTENT_URI -> if (p.second.contains(arg.trim('%'), ignoreCase = true)) {
                    c.addRow(arrayOf<Any>(p.first, p.second, if (p.third.isEmpty()) 0 else 1))
                }
                Phone.CONTENT_URI -> if (p.first == arg) p.third.forEach { c.addRow(arrayOf(it)) }
                Email.CONTENT_URI -> if (p.first == arg) c.addRow(arrayOf(email))
            }
            return c
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactSearch() {
        Robolectric.buildContentProvider(DeviceContacts::class.java).create(ContactsContract.AUTHORITY)
        assertEquals("[]", bridge.searchContacts("ann", 0))
        grant(Manifest.permission.READ_CONTACTS)
        val found = JSONArray(bridge.searchContacts("ann", 0))
        assertEquals(2, found.length())
        val ann = found.getJSONObject(0)
        assertEquals("Ann Lee", ann.getString("name"))
        assertEquals("""["+4411","+4412"]""", ann.getJSONArray("phones").toString())
        assertEquals("""["ann@x.com"]""", ann.getJSONArray("emails").toString())
        assertFalse(found.getJSONObject(1).has("phones"))
        assertEquals(1, JSONArray(bridge.searchContacts("ann", 1)).length())
    }

    @Test
    fun clipboardRoundTripAndShare() {
        assertTrue(bridge.setClipboard("copied"))
        assertEquals("copied", bridge.getClipboard())
        assertTrue(bridge.shareText("look"))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsLandWhereTheirReadersReadThem() {
        assertFalse(OrcaMailData.readCached(app).configured)
        bridge.setWidgetConfig("https://db.example", "anon", """["Ann@Example.com"]""")
        assertTrue(OrcaMailData.readCached(app).configured)
        bridge.setAutoConfig("sk-ant", "https://db.example", "service")
        val push = OrcaMailPushService.config(app)!!
        assertEquals(listOf("https://db.example", "anon", "service"), listOf(push.url, push.anonKey, push.serviceKey))
        assertEquals(listOf("ann@example.com"), push.owners)
        // Configured, with the app on screen: the push service is started quietly.
        assertEquals(OrcaMailPushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        assertFalse(OrcaGraph.isConfigured(app))
        bridge.setGraphConfig("refresh", "client", "tenant", "secret")
        assertTrue(OrcaGraph.isConfigured(app))

        bridge.setMailTrackOpens(false)
        bridge.setMailAccountSlots("""{"ann@example.com":"account_2"}""")
        val prefs = app.getSharedPreferences("orca_config", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean(OrcaMailPushService.KEY_TRACK_OPENS, true))
        assertEquals("account_2", MailActionRouting.slotFor(prefs.getString(OrcaMailPushService.KEY_ACCOUNT_SLOTS, null), "ann@example.com"))
    }

    @Test
    fun pushControlAndClaim() {
        bridge.setMailPushEnabled(false)
        var status = JSONObject(bridge.getMailPushStatus())
        assertEquals(listOf(false, false, false, "off"),
            listOf(status.get("enabled"), status.get("configured"), status.get("running"), status.get("state")))
        assertEquals(OrcaMailPushService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        bridge.setMailPushEnabled(true)
        status = JSONObject(bridge.getMailPushStatus())
        assertTrue(status.getBoolean("enabled"))

        assertTrue(bridge.claimMailNotification("Ann@Example.com", "m1"))
        assertFalse(bridge.claimMailNotification("ann@example.com ", "m1"))
        assertTrue(bridge.claimMailNotification("ann@example.com", "m2"))
    }

    @Test
    fun quickSettingsTileIsAskedFor() {
        assertTrue(bridge.requestAddQuickSettingsTile())
    }

    @Test
    fun statusBarStyle() {
        val controller = activity.window.insetsController!!
        bridge.setStatusBarLight(true)
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            controller.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        bridge.setStatusBarLight(false)
        assertEquals(0, controller.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }

    private fun viewed(): Uri {
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.beldator.mobile.fileprovider", view.data!!.authority)
        return view.data!!
    }

    private fun served(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.DEFAULT)

    @Test
    fun attachmentsOpenThroughTheFileProvider() {
        val pdf = "%PDF-1.4 hello".toByteArray()
        assertTrue(bridge.openFile("a/b:c?.pdf", "application/pdf", b64(pdf)))
        assertArrayEquals(pdf, java.io.File(app.cacheDir, "attachments/a_b_c_.pdf").readBytes())
        assertArrayEquals(pdf, served(viewed()))

        val id = bridge.openFileBegin("big.bin")
        assertTrue(bridge.openFileAppend(id, b64(byteArrayOf(1, 2))))
        assertTrue(bridge.openFileAppend(id, b64(byteArrayOf(3))))
        assertTrue(bridge.openFileFinish(id, ""))
        assertArrayEquals(byteArrayOf(1, 2, 3), served(viewed()))
        assertFalse(bridge.openFileAppend("nope", b64(pdf)))
        assertFalse(bridge.openFileFinish(id, ""))
    }

    @Test
    fun ipcReachesTheNativeCore() {
        val ipc = shadowOf(activity.webView()).getJavascriptInterface("ipc") as Ipc
        NativeCore.received.clear()
        ipc.postMessage("""{"cmd":"ping"}""")
        ipc.postMessage(null)
        assertEquals(listOf(TauriActivity.FRONTEND_URL to """{"cmd":"ping"}"""), NativeCore.received.toList())
    }
}
