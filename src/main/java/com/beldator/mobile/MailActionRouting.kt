package com.beldator.mobile

import org.json.JSONObject

/**
 * The pure core of the widget's action routing. Given an action/RemoteInput the
 * widget receiver already saw, produce the provider-proxy JSON or the human notice copy.
 *
 *  - [requestBody] → the JSON sent to the provider proxy (`channel_id`,
 *    `mailbox`, `message_id`, `action`, + `text`, `track_opens` and an optional
 *    `account_id` for replies), or null when there's nothing valid to send
 *    (no item, no channel, or a blank reply).
 *  - [slotFor] → the grant slot for a mailbox from the slot map, or null when
 *    it's absent.
 *  - the `*Text` helpers → the user-facing notice copy for each phase.
 */
object MailActionRouting {

    const val ACTION_READ = "com.beldator.mobile.mail.READ"
    const val ACTION_ARCHIVE = "com.beldator.mobile.mail.ARCHIVE"
    const val ACTION_DELETE = "com.beldator.mobile.mail.DELETE"
    const val ACTION_REPLY = "com.beldator.mobile.mail.REPLY"

    /** The provider-proxy verb for an intent action, or null if it isn't a mail action. */
    fun verbFor(intentAction: String?) = when (intentAction) {
        ACTION_READ -> "read"
        ACTION_ARCHIVE -> "archive"
        ACTION_DELETE -> "delete"
        ACTION_REPLY -> "reply"
        else -> null
    }

    fun requestBody(
        intentAction: String?,
        channelId: String,
        item: MailPushItem?,
        replyText: CharSequence?,
        trackOpens: Boolean = true,
        accountSlot: String? = null,
    ): String? {
        val verb = verbFor(intentAction) ?: return null
        val push = item ?: return null
        if (channelId.isBlank()) return null
        // Whitespace-only replies trim to "", so "  " counts as blank and is rejected below.
        val text = replyText?.trim()?.toString().orEmpty()
        if (verb == "reply" && text.isEmpty()) return null // never send a blank reply
        val body = JSONObject()
            .put("channel_id", channelId)
            .put("mailbox", push.mailbox)
            .put("message_id", push.messageId)
            .put("action", verb)
        if (verb == "reply") {
            body.put("text", text)
            body.put("track_opens", trackOpens)
            // account_id is sent only with a reply and a non-blank slot; other verbs never carry
            // it.
            if (!accountSlot.isNullOrBlank()) {
                body.put("account_id", accountSlot)
            }
        }
        return body.toString()
    }

    /**
     * The grant slot for [mailbox], from the provider's user-labelled slots map;
     * null when unmapped or malformed.
     */
    fun slotFor(slotsJson: String?, mailbox: String): String? {
        if (slotsJson.isNullOrBlank()) return null
        val slot = try {
            // The key is trimmed and lowercased, so " Work " finds "work"; a missing key gives "",
            // which fails the pattern below.
            JSONObject(slotsJson).optString(mailbox.trim().lowercase())
        } catch (e: Exception) {
            return null
        }.trim().lowercase()
        // Accepts account_0 through account_99; "account_100" or "acct_1" return null.
        return if (slot.matches(Regex("^account_\\d{1,2}$"))) slot else null
    }

    /**
     * Any verb other than read, archive or delete falls through to the reply copy.
     */
    fun progressText(verb: String) = when (verb) {
        "read" -> "Marking as read…"; "archive" -> "Archiving…"
        "delete" -> "Deleting…"; else -> "Sending reply…"
    }

    fun doneText(verb: String) = when (verb) {
        "read" -> "Marked as read"; "archive" -> "Archived"
        "delete" -> "Deleted"; else -> "Reply sent"
    }

    fun failedText(verb: String) = when (verb) {
        "read" -> "Couldn't mark as read. Tap to open."; "archive" -> "Couldn't archive. Tap to open."
        "delete" -> "Couldn't delete. Tap to open."; else -> "Couldn't send the reply. Tap to open."
    }
}
