/*
 * Describes one mail notification item and converts it to and from JSON, including a parser that
 * turns ISO-8601 timestamps into epoch milliseconds. `from` normalizes and validates the incoming
 * object, then prefers the numeric `received_at_ms` field and falls back to `parseIso` on the
 * `received_at` string.
 */
package com.beldator.mobile

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

data class MailPushItem(
    val id: Long,
    val mailbox: String,
    val messageId: String,
    val fromName: String,
    val fromAddress: String,
    val subject: String,
    val preview: String,
    val receivedAtMs: Long
) {
    val key: String get() = OrcaMailPush.key(mailbox, messageId)

    /**
     * Falls back from the display name to the address, and then to a fixed label, so a
     * notification never shows a blank sender.
     */
    val sender: String
        get() = fromName.ifBlank { fromAddress.ifBlank { "New email" } }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("mailbox", mailbox)
        .put("message_id", messageId)
        .put("from_name", fromName)
        .put("from_address", fromAddress)
        .put("subject", subject)
        .put("preview", preview)
        .put("received_at_ms", receivedAtMs)

    companion object {
        // Returns null unless the lowercased mailbox contains '@' and the message id is non-empty.
        // A literal "null" text field becomes "", which covers a JSON null read through optString.
        fun from(o: JSONObject): MailPushItem? {
            val mailbox = o.optString("mailbox").trim().lowercase(Locale.ROOT)
            val messageId = o.optString("message_id").trim()
            if (!mailbox.contains('@') || messageId.isEmpty()) return null
            return MailPushItem(
                id = o.optLong("id", 0L),
                mailbox = mailbox,
                messageId = messageId,
                fromName = o.optString("from_name").takeUnless { it == "null" }.orEmpty(),
                fromAddress = o.optString("from_address").takeUnless { it == "null" }.orEmpty(),
                subject = o.optString("subject").takeUnless { it == "null" }.orEmpty(),
                preview = o.optString("preview").takeUnless { it == "null" }.orEmpty(),
                receivedAtMs = if (o.has("received_at_ms")) o.optLong("received_at_ms")
                else parseIso(o.optString("received_at"))
            )
        }

        private val ISO = Regex(
            """^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2}):(\d{2})(\.\d+)?(Z|[+-]\d{2}(?::?\d{2})?)?$"""
        )

        // Returns 0 for blank input, the text "null", or anything the regex rejects, so callers
        // cannot tell an unparsable time from epoch zero.
        fun parseIso(s: String?): Long {
            if (s.isNullOrBlank() || s == "null") return 0L
            val m = ISO.matchEntire(s.trim()) ?: return 0L
            val g = m.groupValues
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                // clear() drops the current time's fields, milliseconds included, that getInstance
                // filled in; the month is then shifted to Calendar's 0-based form.
                clear()
                set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
            }
            // Pads or truncates fractional seconds to three digits: ".5" becomes 500 ms and
            // ".123456" becomes 123 ms.
            val frac = g[7].drop(1).padEnd(3, '0').take(3).ifEmpty { "0" }
            val fracMs = frac.toLong()
            val zone = g[8]
            // For "+05:30" the digits are "0530", which gives 330 minutes; "-08" gives -480.
            // Subtracting the offset turns the local wall time into UTC.
            val offsetMinutes = if (zone.isEmpty() || zone == "Z") 0 else {
                val sign = if (zone[0] == '-') -1 else 1
                val hhmm = zone.drop(1).replace(":", "")
                val h = hhmm.take(2).toInt()
                val min = hhmm.drop(2).toIntOrNull() ?: 0
                sign * (h * 60 + min)
            }
            return cal.timeInMillis + fracMs - offsetMinutes * 60_000L
        }
    }
}
