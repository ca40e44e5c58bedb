package com.beldator.mobile

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the notifications posted on the device (once the user enables the listener), for the
 * bridge to list, count, clear and answer inline.
 */
class NotificationCaptureService : NotificationListenerService() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The app's own notifications are not captured.
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        val reply = replyAction(sbn.notification)
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (_: Exception) {
            sbn.packageName
        }
        val captured = CapturedNotification(
            id = sbn.id.toString(),
            key = sbn.key,
            packageName = sbn.packageName,
            appName = appName,
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(),
            text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty(),
            timestamp = sbn.postTime,
            canReply = reply != null,
        )
        synchronized(store) {
            // An update of a notification replaces the earlier capture of it.
            store.removeAll { it.key == captured.key }
            store += captured
            if (reply != null) replyActions[captured.key] = reply else replyActions.remove(captured.key)
            while (store.size > MAX_KEPT) replyActions.remove(store.removeAt(0).key)
        }
    }

    /** Answers a captured notification through its own RemoteInput action. */
    fun replyToNotification(key: String, text: String): Boolean {
        val action = synchronized(store) { replyActions[key] } ?: return false
        val inputs = action.remoteInputs ?: return false
        val results = Bundle()
        for (input in inputs) results.putCharSequence(input.resultKey, text)
        val fill = Intent()
        RemoteInput.addResultsToIntent(inputs, fill, results)
        return try {
            action.actionIntent.send(this, 0, fill)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Reply failed: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun replyAction(n: Notification): Notification.Action? =
        n.actions?.firstOrNull { a -> a.remoteInputs?.any { it.allowFreeFormInput } == true }

    companion object {
        private const val TAG = "NotificationCapture"
        private const val MAX_KEPT = 200

        /** Oldest first. */
        private val store = ArrayList<CapturedNotification>()
        private val replyActions = HashMap<String, Notification.Action>()

        @Volatile private var instance: NotificationCaptureService? = null

        fun getInstance(): NotificationCaptureService? = instance

        private fun matching(appFilter: String?): List<CapturedNotification> = synchronized(store) {
            store.filter { appFilter == null || it.packageName == appFilter }
        }

        /** The captures, newest first, as a JSON array. */
        fun getNotificationsJson(appFilter: String?, limit: Int): String {
            val out = JSONArray()
            matching(appFilter).sortedByDescending { it.timestamp }.take(limit).forEach {
                out.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("key", it.key)
                        .put("packageName", it.packageName)
                        .put("appName", it.appName)
                        .put("title", it.title)
                        .put("text", it.text)
                        .put("timestamp", it.timestamp)
                        .put("canReply", it.canReply),
                )
            }
            return out.toString()
        }

        fun getNotificationCount(appFilter: String?): Int = matching(appFilter).size

        fun clearNotifications(appFilter: String?) {
            synchronized(store) {
                val gone = store.filter { appFilter == null || it.packageName == appFilter }
                store.removeAll(gone)
                gone.forEach { replyActions.remove(it.key) }
            }
        }
    }
}
