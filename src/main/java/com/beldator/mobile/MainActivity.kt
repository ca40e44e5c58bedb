/*
 * Hosts the app's WebView inside a TauriActivity and gives its JavaScript a native bridge named
 * window.OrcaBridge. handleIntent reduces each launch or new intent to one pendingAction string: a
 * quick-action extra, an inbox link or a mail link. On a cold start the page pulls that string
 * through getPendingAction. When an intent reaches the running activity, onNewIntent pushes it as
 * an 'orca-action' DOM event instead. The bridge wraps device features and writes settings into
 * the 'orca_config' preferences, while onResume and onPause report foreground state to
 * OrcaMailData and OrcaMailPushService.
 */
package com.beldator.mobile

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

// -----------------------------------------------------------------------------
// MainActivity — Tauri entry point with JS bridge
// -----------------------------------------------------------------------------

class MainActivity : TauriActivity() {

    /**
     * Set only in onWebViewCreate and null before then. onNewIntent therefore uses safe calls, and
     * an action arriving before the WebView exists stays in pendingAction until the page asks for
     * it.
     */
    private var webView: WebView? = null

    companion object {
        /**
         * Request code for the launch-time notification prompt. onRequestPermissionsResult does
         * not branch on it or on PERMISSION_REQUEST_CORE.
         */
        private const val PERMISSION_REQUEST_NOTIFICATIONS = 3
        private const val PERMISSION_REQUEST_CORE = 7 // arbitrary int, different from NOTIFICATIONS
        /**
         * Lives in the companion object, so it outlives any single activity instance. handleIntent
         * writes it, and getPendingAction or the posted block in onNewIntent clears it. Within one
         * intent the last match wins, so a mail link overrides a quick-action extra carried by the
         * same intent.
         */
        var pendingAction: String? = null

        // Logic for routing deep-link URIs to internal action strings.
        // Returns "__mail__:<address>|<id>" or null if the URI is not a mail link.
        fun mailLinkAction(data: Uri): String? {
            // Any other host yields null, so only the app's own link host is routed to a mail
            // action.
            if (data.host != "o.simmance.ai") return null
            // Splits the still-encoded path so that an escaped slash inside a segment stays in
            // that segment until it is decoded below. Filtering out empty strings removes the
            // pieces produced by leading, trailing or doubled slashes.
            val segs = (data.encodedPath ?: "").split('/').filter { it.isNotEmpty() }
            return if (segs.size >= 3 && segs[0] == "m") {
                val addr = Uri.decode(segs[1]).trim().lowercase()
                // Every segment after the address is decoded and rejoined with "/", so an id that
                // contains slashes comes back whole.
                val id = segs.drop(2).joinToString("/") { Uri.decode(it) }.trim()
                // The address must contain '@' and the id must not be blank after trimming;
                // otherwise the link is ignored and null is returned.
                if (addr.contains('@') && id.isNotEmpty()) "__mail__:$addr|$id" else null
            } else null
        }
    }

    /**
     * handleIntent only reads the intent and writes the companion field, so it can run before
     * super.onCreate. Running it first means the action is already stored when the page first
     * calls getPendingAction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Check for quick action & mail link intents before super.onCreate
        handleIntent(intent)

        // Draw edge-to-edge behind the system bars
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // Request the notification permission at launch (triggers the system dialog)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, and the check skips the
            // dialog if it is already granted. On older versions nothing is requested, matching
            // getPermissionStatus, which reports true there.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The user's answer returns through onRequestPermissionsResult, which only
                // forwards it to super. The page sees the outcome by polling getPermissionStatus.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_NOTIFICATIONS,
                )
            }
        }
    }

    /**
     * Called by the Tauri host once the WebView exists. The reference is kept so that onNewIntent
     * can later run JavaScript in it.
     */
    override fun onWebViewCreate(webView: WebView) {
        this.webView = webView
        // Every @JavascriptInterface method on the bridge becomes callable from page script as
        // window.OrcaBridge.
        webView.addJavascriptInterface(OrcaBridge(), "OrcaBridge")
        // Lets the page start audio or video playback without a user tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
    }

    /**
     * Handles intents delivered to the already running activity. The page is loaded by then, so
     * the action is pushed to it as an event rather than waiting to be polled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        pendingAction?.let { action ->
            val safe = action.replace("\\", "\\\\").replace("'", "\\'")
            // evaluateJavascript must run on the UI thread, so the call is posted through the
            // WebView. If webView is still null nothing is posted and the action waits for
            // getPendingAction.
            webView?.post {
                webView?.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('orca-action', {detail: '$safe'}))",
                    null
                )
                // Cleared only after the event is dispatched, so a later getPendingAction call
                // does not return the same action again.
                pendingAction = null
            }
        }
    }

    /**
     * Checks three sources in order: the quick_action extra, then an inbox link, then a mail link,
     * with each later match overwriting pendingAction. An intent that matches none of them leaves
     * any earlier pendingAction in place.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra("quick_action")?.let { action ->
            pendingAction = action
        }
        // Only VIEW intents are parsed as links. A launcher intent can contribute nothing but the
        // quick_action extra.
        if (intent?.action == Intent.ACTION_VIEW) {
            val data = intent.data
            if (data != null) {
                if (data.host == "o.simmance.ai" && data.pathSegments.firstOrNull() == "i") {
                    val addr = data.pathSegments.drop(1).lastOrNull()?.takeIf { it.isNotBlank() }
                    if (addr != null) pendingAction = "__inbox__:$addr"
                }
                // Runs even after an inbox match, but it returns null for any path not starting
                // with "m", so the two link kinds cannot both set a value.
                val mailAction = mailLinkAction(data)
                if (mailAction != null) pendingAction = mailAction
            }
        }
    }

    /**
     * Tells the mail data layer the app is in the foreground and marks the push service as visible
     * each time the activity resumes.
     */
    override fun onResume() {
        super.onResume()
        OrcaMailData.onAppForeground(this)
        OrcaMailPushService.setAppVisible(this, true)
    }

    override fun onPause() {
        // Visibility is cleared before super.onPause, mirroring onResume, which sets it after
        // super.
        OrcaMailPushService.setAppVisible(this, false)
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Only forwards to super, so neither request code triggers any callback into the page.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // -------------------------------------------------------------------------
    // JavaScript Bridge — exposed as window.OrcaBridge in the WebView
    // -------------------------------------------------------------------------

    inner class OrcaBridge {

        /**
         * Resolves to the outer activity. Bridge methods run on a WebView background thread, not
         * the UI thread, which is why UI work below is wrapped in runOnUiThread.
         */
        private val ctx: MainActivity
            get() = this@MainActivity

        /** Get and clear any pending action (quick action or deep link). */
        @JavascriptInterface
        fun getPendingAction(): String {
            // Returns an empty string instead of null when nothing is pending, and clears the
            // field so each action is handed out once.
            val action = pendingAction ?: ""
            pendingAction = null
            return action
        }

        /** Background the Orca task so the home screen is revealed. */
        @JavascriptInterface
        fun moveToBack(): Boolean {
            // The task is moved on the UI thread, so true is returned before the move actually
            // happens.
            runOnUiThread {
                moveTaskToBack(true)
            }
            return true
        }

        /**
         * Report current permission grant status as JSON.
         * Returns: { notifications, contacts, sms, call, notificationListener }
         */
        @JavascriptInterface
        fun getPermissionStatus(): String {
            val obj = JSONObject()

            // Local helper that compares one permission against PERMISSION_GRANTED for the outer
            // activity.
            fun granted(perm: String): Boolean =
                ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

            // Below API 33 there is no runtime notification permission, so the value is reported
            // as true.
            obj.put("notifications", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                granted(Manifest.permission.POST_NOTIFICATIONS) else true)
            obj.put("contacts", granted(Manifest.permission.READ_CONTACTS))
            obj.put("sms", granted(Manifest.permission.SEND_SMS))
            obj.put("call", granted(Manifest.permission.CALL_PHONE))
            // Reuses the bridge's own settings check further down rather than a permission check.
            obj.put("notificationListener", isNotificationListenerEnabled())
            return obj.toString()
        }

        /** Request core permissions (contacts, sms, call, notifications). */
        @JavascriptInterface
        fun requestCorePermissions() {
            // Runs on the UI thread because requestPermissions shows a system dialog. The method
            // returns Unit, so the page learns the outcome only through getPermissionStatus.
            runOnUiThread {
                val perms = mutableListOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.CALL_PHONE,
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Added only on API 33 and above, where the permission exists. On older
                    // versions the list holds three entries.
                    perms.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Only request perms that aren't already granted
                val toRequest = perms.filter {
                    ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
                }
                // When everything is already granted, no dialog is shown and no callback happens.
                if (toRequest.isNotEmpty()) {
                    ActivityCompat.requestPermissions(
                        ctx, toRequest.toTypedArray(), PERMISSION_REQUEST_CORE
                    )
                }
            }
        }

        /** Open the system app-info page (so the user can grant permissions manually). */
        @JavascriptInterface
        fun openAppInfo() {
            // Any failure to open the settings page is swallowed, so the page gets no signal
            // either way.
            runOnUiThread {
                try {
                    val intent = Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                } catch (_: Exception) {}
            }
        }

        /**
         * Send an SMS directly via the device.
         * Returns true if accepted for sending (not guaranteed delivery).
         */
        @JavascriptInterface
        fun sendSms(phoneNumber: String, message: String): Boolean {
            // Returns false without prompting when SEND_SMS is missing; the page must call
            // requestCorePermissions first.
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.SEND_SMS
                ) != PackageManager.PERMISSION_GRANTED) return false
            return try {
                // From API 31 the manager is obtained as a system service; older versions use the
                // deprecated default instance.
                val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ctx.getSystemService(SmsManager::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }
                // divideMessage splits the text into carrier-sized parts, and a short message
                // yields a single part. All parts go out as one multipart send with no sent or
                // delivery intents, so no status comes back.
                val parts = smsManager.divideMessage(message)
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
                true
            } catch (_: Exception) { false }
        }

        /**
         * Place a phone call via the default dialer.
         * Returns true if the call intent was fired.
         */
        @JavascriptInterface
        fun makePhoneCall(phoneNumber: String): Boolean {
            // Needs CALL_PHONE because ACTION_CALL starts the call immediately instead of opening
            // the dialer for confirmation.
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED) return false
            return try {
                // Uri.fromParts encodes the number as the opaque part of the tel URI, so
                // characters such as '#' are not read as a URI fragment.
                val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                true
            } catch (_: Exception) { false }
        }

        /**
         * Launch turn-by-turn navigation via Google Maps.
         */
        @JavascriptInterface
        fun launchNavigation(destination: String): Boolean {
            return try {
                // The destination is encoded once and reused by both URIs. For example, "Main St &
                // 5th" becomes "Main%20St%20%26%205th".
                val encoded = Uri.encode(destination)
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=$encoded"),
                ).apply {
                    // Limits the first intent to one maps package, so it resolves only when that
                    // app is installed.
                    setPackage("com.google.android.apps.maps")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // resolveActivity returns null when no activity in that package handles the
                // intent, and the code then falls back to a generic geo query.
                if (intent.resolveActivity(ctx.packageManager) != null) {
                    ctx.startActivity(intent)
                } else {
                    // Fallback: generic geo: intent for any maps app
                    val fallback = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=$encoded"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If no app handles geo URIs, startActivity throws, and the catch below turns
                    // that into false.
                    ctx.startActivity(fallback)
                }
                true
            } catch (_: Exception) { false }
        }

        /**
         * Set an alarm via the system Clock app.
         */
        @JavascriptInterface
        fun setAlarm(hour: Int, minute: Int, label: String): Boolean {
            return try {
                // hour and minute are passed through unchecked. A true result means only that the
                // intent was started, not that the clock app created the alarm.
                val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                    putExtra(AlarmClock.EXTRA_HOUR, hour)
                    putExtra(AlarmClock.EXTRA_MINUTES, minute)
                    putExtra(AlarmClock.EXTRA_MESSAGE, label)
                    // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its own
                    // screen. The same flag is used in setTimer.
                    putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(intent)
                true
            } catch (_: Exception) { false }
        }

        /**
         * Set a timer via the system Clock app.
         */
        @JavascriptInterface
        fun setTimer(seconds: Int, label: String): Boolean {
            return try {
                val intent = Intent(AlarmClock.ACTION_SET_TIMER).apply {
                    // The timer length is given in seconds, for example 90 for a minute and a
                    // half.
                    putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                    putExtra(AlarmClock.EXTRA_MESSAGE, label)
                    putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(intent)
                true
            } catch (_: Exception) { false }
        }

        /**
         * Launch a third-party app by package name.
         * Returns true if the intent was resolved.
         */
        @JavascriptInterface
        fun launchApp(packageName: String): Boolean {
            return try {
                // Returns null for a package that is not installed or has no launcher activity,
                // which leads to false.
                val intent = ctx.packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    // Assigning flags replaces any flags the launch intent already carried with
                    // NEW_TASK alone.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    ctx.startActivity(intent)
                    true
                } else false
            } catch (_: Exception) { false }
        }

        /** Check whether a package is installed. */
        @JavascriptInterface
        fun isAppInstalled(packageName: String): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for an absent package, and the catch
                // maps that to false.
                ctx.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (_: Exception) { false }
        }

        // =============================================================
        // Notification capture
        // =============================================================

        /**
         * Get recent notifications as JSON array.
         * @param appFilter Package name to filter by, or blank for all.
         * @param limit Maximum number to return (<= 0 = default 50).
         */
        @JavascriptInterface
        fun getNotifications(appFilter: String, limit: Int): String {
            // A blank filter becomes null, meaning all apps, and a non-positive limit becomes 50.
            // For example, ("", 0) returns up to 50 notifications from every app.
            return NotificationCaptureService.getNotificationsJson(
                appFilter.ifBlank { null },
                limit.takeIf { it > 0 } ?: 50,
            )
        }

        /** Get count of captured notifications. */
        @JavascriptInterface
        fun getNotificationCount(appFilter: String): Int {
            // Uses the same blank-to-null rule as getNotifications, so a blank filter counts
            // notifications from all apps.
            return NotificationCaptureService.getNotificationCount(
                appFilter.ifBlank { null },
            )
        }

        /** Clear captured notifications (optionally by app). */
        @JavascriptInterface
        fun clearNotifications(appFilter: String) {
            // A blank filter clears notifications from every app, not from none.
            NotificationCaptureService.clearNotifications(
                appFilter.ifBlank { null },
            )
        }

        /**
         * Reply inline to a captured notification.
         * Returns true if the reply was sent successfully.
         */
        @JavascriptInterface
        fun replyToNotification(notificationKey: String, replyText: String): Boolean {
            return try {
                // getInstance returns null when the listener service is not running; the reply
                // then reports false, as it does when an exception is thrown.
                NotificationCaptureService.getInstance()
                    ?.replyToNotification(notificationKey, replyText)
                    ?: false
            } catch (_: Exception) { false }
        }

        /** Check whether the NotificationListenerService is enabled. */
        @JavascriptInterface
        fun isNotificationListenerEnabled(): Boolean {
            // The secure setting holds the enabled listener components as one flat string, and it
            // can be null when none are enabled.
            val flat = android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                "enabled_notification_listeners"
            )
            // A substring test on the package name; a null setting gives false.
            return flat?.contains(ctx.packageName) == true
        }

        /** Request the system to open notification listener settings. */
        @JavascriptInterface
        fun openNotificationListenerSettings() {
            // Opens the system list where the user can enable the listener; the app cannot enable
            // it itself.
            runOnUiThread {
                val intent = Intent(
                    android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            }
        }

        // =============================================================
        // Contact search
        // =============================================================

        /**
         * Search contacts by display name.
         * Returns JSON array of { id, name, phones: [...], emails: [...] }
         */
        @JavascriptInterface
        fun searchContacts(query: String, limit: Int): String {
            // Without READ_CONTACTS the result is an empty JSON array, not an error.
            if (ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED) return "[]"

            val results = JSONArray()
            val resolver = ctx.contentResolver

            // The query text is bound as an argument and wrapped in % for a contains match. A % or
            // _ inside the query therefore still acts as a LIKE wildcard.
            val cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ),
                "${ContactsContract.Contacts.DISPLAY_NAME} LIKE ?",
                arrayOf("%$query%"),
                "${ContactsContract.Contacts.DISPLAY_NAME} ASC",
            )

            // A non-positive limit becomes 10 results.
            val maxResults = limit.takeIf { it > 0 } ?: 10
            cursor?.use { c ->
                var count = 0
                // The limit is checked after each row is read. With limit 2, two contacts are
                // built and the loop stops on the third row.
                while (c.moveToNext() && count < maxResults) {
                    val id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    // A null display name is stored as an empty string.
                    val name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
                    val hasPhone = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                    val contact = JSONObject().apply {
                        put("id", id)
                        put("name", name)
                    }

                    // Get phone numbers
                    if (hasPhone > 0) {
                        // The "phones" key is added only when HAS_PHONE_NUMBER is positive,
                        // whereas "emails" is always present, possibly as an empty array.
                        val phones = JSONArray()
                        // Each contact costs one phone query and one email query, so a call can
                        // issue up to 1 + 2 × limit queries.
                        val phoneCursor = resolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                            arrayOf(id),
                            null,
                        )
                        phoneCursor?.use { pc ->
                            while (pc.moveToNext()) {
                                phones.put(
                                    pc.getString(pc.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                )
                            }
                        }
                        contact.put("phones", phones)
                    }

                    // Get emails
                    val emails = JSONArray()
                    // Emails are looked up by the same contact id, whatever HAS_PHONE_NUMBER says.
                    val emailCursor = resolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS),
                        "${ContactsContract.CommonDataKinds.Email.CONTACT_ID} = ?",
                        arrayOf(id),
                        null,
                    )
                    emailCursor?.use { ec ->
                        while (ec.moveToNext()) {
                            emails.put(
                                ec.getString(ec.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS))
                            )
                        }
                    }
                    contact.put("emails", emails)

                    results.put(contact)
                    // Counts only contacts actually added, which drives the limit check in the
                    // loop condition.
                    count++
                }
            }

            return results.toString()
        }

        // =============================================================
        // Clipboard
        // =============================================================

        /** Read the current clipboard text. */
        @JavascriptInterface
        fun getClipboard(): String {
            // Reads the clipboard on the bridge thread. Only the first clip item is used.
            val clipboard = this@MainActivity.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as android.content.ClipboardManager
            val primary = clipboard.primaryClip ?: return ""
            // Returns an empty string when the clip is absent or its first item has no text, for
            // example a clip that holds only a URI.
            val item = primary.getItemAt(0) ?: return ""
            return item.text?.toString() ?: ""
        }

        /** Write text to the clipboard. */
        @JavascriptInterface
        fun setClipboard(text: String): Boolean {
            // The write is queued to the UI thread and true is returned at once. The try covers
            // only the queuing, not the write itself.
            return try {
                runOnUiThread {
                    val clipboard = ctx.getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as android.content.ClipboardManager
                    // "Orca" is the clip's user-visible label; the text itself is stored as plain
                    // text.
                    val clip = android.content.ClipData.newPlainText("Orca", text)
                    clipboard.setPrimaryClip(clip)
                }
                true
            } catch (_: Exception) { false }
        }

        // =============================================================
        // Share — launch Android share sheet
        // =============================================================

        /** Launch the system share sheet with the given text. */
        @JavascriptInterface
        fun shareText(text: String): Boolean {
            // Like setClipboard, this returns true once the chooser launch is queued, before it
            // runs.
            return try {
                runOnUiThread {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    // A null title leaves the chooser with the system's default heading.
                    val chooser = Intent.createChooser(shareIntent, null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(chooser)
                }
                true
            } catch (_: Exception) { false }
        }

        // =============================================================
        // Auto mode config
        // =============================================================

        /** Persist the Anthropic and Supabase config, then start the mail push service. */
        @JavascriptInterface
        fun setAutoConfig(anthropicKey: String, supabaseUrl: String, supabaseKey: String) {
            // commit writes to disk synchronously, so all three values are stored before the push
            // service is started on the next line.
            val prefs = getSharedPreferences("orca_config", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("anthropic_api_key", anthropicKey)
                .putString("supabase_url", supabaseUrl)
                .putString("supabase_service_key", supabaseKey)
                .commit()
            OrcaMailPushService.start(this@MainActivity)
        }

        // =============================================================
        // Widget config — saved for the native mail widget, then the
        // mail data is refreshed and the push service started.
        // =============================================================

        @JavascriptInterface
        fun setWidgetConfig(supabaseUrl: String, anonKey: String, ownerEmailsJson: String) {
            // Order matters here: the config is saved first, then the mail data is refreshed with
            // it, then the push service is started.
            OrcaMailData.saveConfig(this@MainActivity, supabaseUrl, anonKey, ownerEmailsJson)
            OrcaMailData.onAppForeground(this@MainActivity)
            OrcaMailPushService.start(this@MainActivity)
        }

        // =============================================================
        // Mail push notifications
        // =============================================================

        /** Persist the mail open-tracking preference. */
        @JavascriptInterface
        fun setMailTrackOpens(enabled: Boolean) {
            // apply updates memory at once and writes to disk in the background, so the method
            // returns without waiting.
            getSharedPreferences("orca_config", Context.MODE_PRIVATE)
                .edit().putBoolean("mail_track_opens", enabled).apply()
        }

        /** Persist the mail account slots JSON. */
        @JavascriptInterface
        fun setMailAccountSlots(json: String) {
            getSharedPreferences("orca_config", Context.MODE_PRIVATE)
                .edit().putString("mail_account_slots", json).apply()
        }

        /** Status of the mail push service as JSON. */
        @JavascriptInterface
        fun getMailPushStatus(): String = OrcaMailPushService.status(ctx).toString()

        /** Enable or disable mail push. */
        @JavascriptInterface
        fun setMailPushEnabled(enabled: Boolean) {
            // Delegates entirely to the push service, which holds the enabled state.
            OrcaMailPushService.setEnabled(ctx, enabled)
        }

        /**
         * Ask to exempt Orca from battery optimisation, falling back to the
         * battery optimisation settings list. Returns whether the request
         * could be issued.
         */
        @JavascriptInterface
        fun requestIgnoreBatteryOptimisations(): Boolean {
            // Tries the direct exemption dialog first. If starting it throws, it falls back to the
            // general settings list, and a failure there too is silently ignored.
            return try {
                runOnUiThread {
                    try {
                        val intent = Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${ctx.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(intent)
                    } catch (_: Exception) {
                        try {
                            val fallback = Intent(
                                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctx.startActivity(fallback)
                        } catch (_: Exception) {}
                    }
                }
                // True means only that the attempt was queued to the UI thread, not that either
                // screen opened.
                true
            } catch (_: Exception) { false }
        }

        /**
         * Claim a mail notification so it is only posted once.
         * true = this device posted it.
         */
        @JavascriptInterface
        fun claimMailNotification(mailbox: String, messageId: String): Boolean =
            OrcaMailNotifier.claim(ctx, mailbox, messageId)

        // =============================================================
        // Home-screen presence widget (cached snapshot)
        // =============================================================

        /**
         * Stores the presence snapshot in SharedPreferences for the
         * presence widget, then repaints any pinned widgets.
         */
        @JavascriptInterface
        fun setPresenceSnapshot(json: String) {
            // apply updates the in-memory preferences immediately, so a widget refresh reading the
            // same file sees the new snapshot even before the disk write finishes.
            ctx.getSharedPreferences("orca_config", Context.MODE_PRIVATE)
                .edit().putString("presence_snapshot", json).apply()
            OrcaWidget.refresh(ctx)
        }

        /** Pinning via launcher prompt only exists on API 26+. */
        @JavascriptInterface
        fun canPinWidget(): Boolean {
            // Before API 26 there is no pin request API, so false is returned without touching the
            // widget manager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
            return try {
                val mgr = AppWidgetManager.getInstance(ctx)
                mgr?.isRequestPinAppWidgetSupported == true
            } catch (_: Exception) { false }
        }

        /**
         * Raise the launcher's pin-widget prompt (Android 8+). Returns
         * true only if the launcher accepted the request — the user
         * can still decline the native dialog, which we can't observe.
         */
        @JavascriptInterface
        fun requestPinWidget(): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
            return try {
                // Checks support again rather than trusting an earlier canPinWidget call.
                val mgr = AppWidgetManager.getInstance(ctx) ?: return false
                if (!mgr.isRequestPinAppWidgetSupported) return false
                // The returned Boolean is whether the launcher accepted the request. With no
                // callback intent, placement is detected later through hasWidgetPlaced.
                mgr.requestPinAppWidget(
                    ComponentName(ctx, OrcaWidget::class.java),
                    null,  // no preview
                    null,  // no success PendingIntent; discover via AppWidgetManager.getAppWidgetIds
                )
            } catch (_: Exception) { false }
        }

        /**
         * Whether the Orca presence widget is currently placed on a
         * home screen.
         */
        @JavascriptInterface
        fun hasWidgetPlaced(): Boolean = try {
            // True when at least one OrcaWidget instance is registered; any exception gives false.
            val mgr = AppWidgetManager.getInstance(ctx)
            mgr?.getAppWidgetIds(ComponentName(ctx, OrcaWidget::class.java))?.isNotEmpty() == true
        } catch (_: Exception) { false }

        // =============================================================
        // Quick-settings tile (pull-down-shade pin)
        // =============================================================

        /**
         * Raise the system's "add this tile to quick settings?" prompt
         * (API 33+). Below that there's no API, so false is returned.
         */
        @JavascriptInterface
        fun requestAddQuickSettingsTile(): Boolean {
            // The tile prompt API exists only from API 33.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
            return try {
                val sb = ctx.getSystemService(android.app.StatusBarManager::class.java) ?: return false
                // The executor runs the result callback inline, and the callback ignores the
                // result. True therefore means the prompt was requested, not that the user added
                // the tile.
                sb.requestAddTileService(
                    ComponentName(ctx, OrcaQuickSettingsTile::class.java),
                    ctx.getString(R.string.tile_label),
                    Icon.createWithResource(ctx, R.drawable.ic_tile_orca),
                    { it.run() },   // run the callback directly on the calling thread
                    { _ -> },        // the result code is ignored
                )
                true
            } catch (_: Exception) { false }
        }

        // =============================================================
        // Status bar style — follows the app theme
        // =============================================================

        @JavascriptInterface
        fun setStatusBarLight(light: Boolean) {
            // The window is read on the calling thread, but the controller is changed on the UI
            // thread. Passing true gives dark icons for a light status bar.
            val win = this@MainActivity.window
            runOnUiThread {
                WindowInsetsControllerCompat(win, win.decorView)
                    .isAppearanceLightStatusBars = light
            }
        }

        // =============================================================
        // File opening — attachments are written to the app-private cache
        // and opened through a FileProvider URI with an ACTION_VIEW chooser.
        // =============================================================

        private fun attachmentFile(name: String): java.io.File {
            // Files go into an "attachments" folder under the app cache, which is created on first
            // use.
            val dir = java.io.File(ctx.cacheDir, "attachments").apply { mkdirs() }
            // Replaces each of \ / : * ? " < > | with '_', and uses "attachment" when the name is
            // blank. For example, "a/b:c.pdf" becomes "a_b_c.pdf"; a file with the same name is
            // overwritten.
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "attachment" }
            return java.io.File(dir, safe)
        }

        private fun launchViewer(file: java.io.File, mimeType: String) {
            // Builds a content URI with authority package name + ".fileprovider" so another app
            // can read the cache file.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                ctx, ctx.packageName + ".fileprovider", file
            )
            // A blank MIME type falls back to application/octet-stream.
            val type = mimeType.ifBlank { "application/octet-stream" }

            // A chooser lists every app that can view this type. Run on the UI
            // thread rather than the @JavascriptInterface binder thread.
            runOnUiThread {
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, type)
                    // The read grant is set on the view intent and again on the chooser so the
                    // chosen app can open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(view, null).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(chooser)
            }
        }

        /**
         * Single-call path: the whole base64 payload is decoded in memory. Catching Throwable
         * means even an OutOfMemoryError during decoding returns false.
         */
        @JavascriptInterface
        fun openFile(name: String, mimeType: String, base64: String): Boolean {
            return try {
                val file = attachmentFile(name)
                file.writeBytes(android.util.Base64.decode(base64, android.util.Base64.DEFAULT))
                launchViewer(file, mimeType)
                true
            } catch (t: Throwable) { false }
        }

        // Chunked write for large attachments. Chunks are appended to an open
        // stream keyed by id, and the file is opened once every chunk has
        // arrived. Keying by id keeps concurrent opens from clobbering each other.
        private val pendingFiles = HashMap<String, Pair<java.io.File, java.io.OutputStream>>()
        /**
         * Incremented only under the pendingFiles lock, giving ids "f1", "f2" and so on for this
         * bridge instance.
         */
        private var pendingSeq = 0

        /**
         * First step of the chunked path: call openFileBegin, then openFileAppend for each chunk,
         * then openFileFinish. The file is created or truncated immediately, and "" is returned if
         * it cannot be opened.
         */
        @JavascriptInterface
        fun openFileBegin(name: String): String {
            return try {
                val file = attachmentFile(name)
                val stream = java.io.BufferedOutputStream(
                    java.io.FileOutputStream(file), 8192
                )
                // The counter increment and the map insert share one lock, so two concurrent
                // begins never get the same id.
                synchronized(pendingFiles) {
                    val next = "f" + ++pendingSeq
                    pendingFiles[next] = Pair(file, stream)
                    next
                }
            } catch (t: Throwable) { "" }
        }

        /**
         * The lookup is made under the lock and the write outside it. Each chunk is decoded on its
         * own, so the caller must split the base64 text at multiples of four characters; for
         * example, 8 characters decode to 6 bytes.
         */
        @JavascriptInterface
        fun openFileAppend(id: String, base64Chunk: String): Boolean {
            val pending = synchronized(pendingFiles) { pendingFiles[id] }
                ?: return false
            return try {
                pending.second.write(
                    android.util.Base64.decode(base64Chunk, android.util.Base64.DEFAULT)
                )
                true
            } catch (t: Throwable) {
                // A failed write drops the entry and deletes the partial file, so a later
                // openFileFinish for this id returns false.
                abandonFile(id)
                false
            }
        }

        @JavascriptInterface
        fun openFileFinish(id: String, mimeType: String): Boolean {
            // The entry is removed before closing, so an id can be finished only once and a repeat
            // call returns false.
            val pending = synchronized(pendingFiles) { pendingFiles.remove(id) }
                ?: return false
            return try {
                // Closing flushes the 8 KB buffer; the viewer must be launched only after that so
                // it sees the complete file.
                pending.second.close()
                launchViewer(pending.first, mimeType)
                true
            } catch (t: Throwable) {
                // On failure the partial file is deleted, leaving nothing behind in the
                // attachments folder.
                pending.first.delete()
                false
            }
        }

        /**
         * Called by openFileAppend on a write error. It removes the entry, ignores errors while
         * closing, and deletes the partial file.
         */
        private fun abandonFile(id: String) {
            val pending = synchronized(pendingFiles) { pendingFiles.remove(id) } ?: return
            try { pending.second.close() } catch (_: Throwable) {}
            pending.first.delete()
        }

        /** Open the system notification settings for one channel. */
        @JavascriptInterface
        fun openNotificationChannelSettings(channelId: String): Boolean {
            // Notification channels exist only from API 26, so older versions return false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
            return try {
                // True means only that the settings launch was queued to the UI thread.
                runOnUiThread {
                    val intent = Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                        .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
                true
            } catch (_: Exception) { false }
        }

        /** Save the Graph credentials to native SharedPreferences. */
        @JavascriptInterface
        fun setGraphConfig(refreshToken: String, clientId: String, tenantId: String, clientSecret: String) {
            // Stores the four values with apply and, unlike setAutoConfig, does not start the push
            // service afterwards.
            val prefs = getSharedPreferences("orca_config", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("ms_refresh_token", refreshToken)
                .putString("ms_client_id", clientId)
                .putString("ms_tenant_id", tenantId)
                .putString("ms_client_secret", clientSecret)
                .apply()
        }
    }
}
