package com.beldator.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import org.json.JSONArray

/**
 * The mail notifications: one per new mail with its Read, Archive, Delete and Reply actions, the
 * status line an action leaves in its place, and the push service's quiet connection notice.
 */
object OrcaMailNotifier {

    const val CHANNEL_MAIL = "mail"
    const val CHANNEL_STATUS = "mail_status"
    const val CHANNEL_CONNECTION = "mail_push"

    private const val PREFS = "orca_mail_push"
    private const val KEY_NOTIFIED = "notified_keys"

    /** Claims a mail for this device: true the first time its key is seen, false after. */
    @Synchronized
    fun claim(context: Context, mailbox: String, messageId: String): Boolean {
        val key = OrcaMailPush.key(mailbox, messageId)
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = try {
            val arr = JSONArray(p.getString(KEY_NOTIFIED, "[]") ?: "[]")
            (0 until arr.length()).map { arr.optString(it) }
        } catch (_: Exception) {
            emptyList()
        }
        if (key in stored) return false
        val kept = OrcaMailPush.trimNotified(stored + key)
        p.edit().putString(KEY_NOTIFIED, JSONArray(kept).toString()).commit()
        return true
    }

    /** Posts the notification of one new mail. */
    fun show(context: Context, item: MailPushItem) {
        val builder = builder(context, CHANNEL_MAIL, NotificationManager.IMPORTANCE_HIGH, "New mail")
            .setContentTitle(item.sender)
            .setContentText(item.subject.ifBlank { "(No subject)" })
            .setStyle(Notification.BigTextStyle().bigText(OrcaMailPush.bigText(item.subject, item.preview)))
            .setLargeIcon(avatar(OrcaMailPush.initials(item.fromName, item.fromAddress), OrcaMailPush.avatarColour(item.fromAddress.ifBlank { item.fromName })))
            .setSubText(OrcaMailPush.mailboxMarker(item.mailbox))
            .setCategory(Notification.CATEGORY_EMAIL)
            .setContentIntent(openMail(context, item))
            .setAutoCancel(true)
        if (item.receivedAtMs > 0) builder.setWhen(item.receivedAtMs).setShowWhen(true)
        builder.addAction(action(context, item, MailActionRouting.ACTION_READ, "Read", 1))
        builder.addAction(action(context, item, MailActionRouting.ACTION_ARCHIVE, "Archive", 2))
        builder.addAction(action(context, item, MailActionRouting.ACTION_DELETE, "Delete", 3))
        builder.addAction(
            Notification.Action.Builder(null, "Reply", actionIntent(context, item, MailActionRouting.ACTION_REPLY, 4, mutable = true))
                .addRemoteInput(RemoteInput.Builder("reply_text").setLabel("Reply").build())
                .build(),
        )
        manager(context).notify(notificationId(item), builder.build())
    }

    /**
     * Replaces the mail's notification with a status line. [ongoing] while the action runs;
     * [forceOnKeyguard] shows it in full on the lock screen. A tap opens the mail.
     */
    fun showStatus(
        context: Context,
        item: MailPushItem,
        text: String,
        ongoing: Boolean = false,
        forceOnKeyguard: Boolean = false,
    ) {
        val builder = builder(context, CHANNEL_STATUS, NotificationManager.IMPORTANCE_LOW, "Mail actions")
            .setContentTitle(item.sender)
            .setContentText(text)
            .setSubText(OrcaMailPush.mailboxMarker(item.mailbox))
            .setContentIntent(openMail(context, item))
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true)
            .setVisibility(if (forceOnKeyguard) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE)
        if (ongoing) builder.setProgress(0, 0, true)
        manager(context).notify(notificationId(item), builder.build())
    }

    /** The push service's quiet foreground notification. */
    fun connectionNotification(context: Context): Notification =
        builder(context, CHANNEL_CONNECTION, NotificationManager.IMPORTANCE_MIN, "Mail connection")
            .setContentTitle("Watching for new mail")
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(true)
            .build()

    fun notificationId(item: MailPushItem): Int = item.key.hashCode()

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun builder(context: Context, channel: String, importance: Int, name: String): Notification.Builder {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).createNotificationChannel(NotificationChannel(channel, name, importance))
            Notification.Builder(context, channel)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        return b.setSmallIcon(R.drawable.ic_tile_orca)
    }

    private fun openMail(context: Context, item: MailPushItem): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("quick_action", "__mail__:${item.mailbox}|${item.messageId}")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, notificationId(item), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun action(context: Context, item: MailPushItem, action: String, title: String, slot: Int) =
        Notification.Action.Builder(null, title, actionIntent(context, item, action, slot, mutable = false)).build()

    private fun actionIntent(
        context: Context,
        item: MailPushItem,
        action: String,
        slot: Int,
        mutable: Boolean,
    ): PendingIntent {
        val intent = Intent(context, OrcaMailActionReceiver::class.java)
            .setAction(action)
            .putExtra("push_json", item.toJson().toString())
        // A reply's RemoteInput text is merged into the intent, so that one must stay mutable.
        val mutability = if (mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else if (mutable) 0 else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(
            context, notificationId(item) * 8 + slot, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or mutability,
        )
    }

    private fun avatar(initials: String, colour: Int): Bitmap {
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colour }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size * 0.4f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(initials, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }
}
