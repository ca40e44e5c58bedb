package com.beldator.mobile

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Mail-widget model: the mail items and agenda entries of a snapshot, their
 * JSON parsing, and the pure formatting / grouping helpers.
 *
 * Parsing is null-safe throughout: missing or null fields become "" / 0,
 * never a crash.
 *
 * received_at / start / end / updated_at are ISO 8601 timestamps; without an
 * offset they are read as Europe/London wall clock.
 */
object OrcaMailSnapshot {

    /** One message as the snapshot reports it. */
    data class MailItem(
        val id: String,
        val mailbox: String,
        val fromName: String,
        val fromAddress: String,
        val subject: String,
        val preview: String,
        val receivedAt: Long,
        val isRead: Boolean,
        val hasAttachments: Boolean,
    ) {
        /**
         * Falls back to the address when the name is blank.
         */
        val sender: String get() = fromName.ifBlank { fromAddress }

        /** Activation key: "__mail__:<mailbox>|<id>". */
        val action: String get() = "__mail__:$mailbox|$id"
    }

    /** One calendar occurrence in the snapshot's agenda.  An all-day event's
     *  end is the start of the day after its last day (exclusive). */
    data class AgendaItem(
        val id: String,
        val mailbox: String,
        val subject: String,
        val start: Long,
        val end: Long,
        val allDay: Boolean,
        val location: String,
        val isOnline: Boolean,
        val joinUrl: String,
        val organizer: String,
        val response: String,
    ) {
        /** Activation key: "__event__:<id>". */
        val action: String get() = "__event__:$id"
    }

    data class Snapshot(
        val ownerEmail: String,
        val updatedAt: Long,              // millis
        val unreadTotal: Int,
        val unreadByMailbox: Map<String, Int>,
        val items: List<MailItem>,        // newest first
        val agenda: List<AgendaItem>,     // all-day first, then by start
    ) {
        /**
         * The union of counted mailboxes and mailboxes that have rows, lowercased, without blanks,
         * with no duplicates, and sorted.
         */
        val mailboxes: List<String>
            get() = (unreadByMailbox.keys + items.map { it.mailbox })
                .map { it.lowercase() }
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()

        /** Unread count for a mailbox; "" means the whole account. */
        fun unreadFor(mailbox: String): Int {
            if (mailbox.isBlank()) return unreadTotal
            // The lookup ignores case. A mailbox missing from the map falls back to counting
            // unread rows. Items default to read, so a missing is_read never adds to that count.
            return unreadByMailbox.entries
                .firstOrNull { it.key.equals(mailbox, ignoreCase = true) }
                ?.value
                ?: items.count { !it.isRead && it.mailbox.equals(mailbox, ignoreCase = true) }
        }

        /** The rows of one mailbox; "" means the whole account. */
        fun itemsFor(mailbox: String): List<MailItem> {
            if (mailbox.isBlank()) return items
            return items.filter { it.mailbox.equals(mailbox, ignoreCase = true) }
        }
    }

    /**
     * The zone for timestamps that carry no offset.
     */
    val SNAPSHOT_ZONE: TimeZone = TimeZone.getTimeZone("Europe/London")

    // ── JSON parsing (null-safe) ──────────────────────────────────────────

    /**
     * Parse the snapshot JSON.  Accepts a bare snapshot object or an array
     * whose first element is one.  Returns null for an empty body, anything
     * that isn't an object or array, or a snapshot without owner_email.
     */
    @Throws(JSONException::class)
    fun parse(body: String?): Snapshot? {
        val trimmed = body?.trim().orEmpty()
        // A body that is the JSON literal null parses to no snapshot.
        if (trimmed.isEmpty() || trimmed == "null") return null
        val root: JSONObject = when {
            // Only the first element is read. A first element that is not an object gives null.
            trimmed.startsWith("[") -> JSONArray(trimmed).optJSONObject(0) ?: return null
            trimmed.startsWith("{") -> JSONObject(trimmed)
            else -> return null
        }
        val ownerEmail = str(root, "owner_email")
        if (ownerEmail.isEmpty()) return null

        val byMailbox = mutableMapOf<String, Int>()
        root.optJSONObject("unread_by_mailbox")?.let { obj ->
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys are lowercased, so keys that differ only in case collapse into one entry
                // and the last one read wins.
                byMailbox[key.lowercase()] = obj.optInt(key, 0)
            }
        }

        val items = ArrayList<MailItem>()
        root.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = str(o, "id")
                // Rows without an id are dropped.
                if (id.isEmpty()) continue
                items += MailItem(
                    id = id,
                    mailbox = str(o, "mailbox").lowercase(),
                    fromName = str(o, "from_name"),
                    fromAddress = str(o, "from_address"),
                    subject = str(o, "subject"),
                    preview = str(o, "preview").replace(WHITESPACE, " ").trim(),
                    receivedAt = parseIso(str(o, "received_at")) ?: 0L,
                    isRead = o.optBoolean("is_read", true),
                    hasAttachments = o.optBoolean("has_attachments", false),
                )
            }
        }
        // Newest received first.
        if (items.size > 1) items.sortByDescending { it.receivedAt }

        val agenda = ArrayList<AgendaItem>()
        root.optJSONArray("agenda")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries whose start does not parse are dropped. A missing end falls back to
                // start, which the display code treats as "no end".
                val start = parseIso(str(o, "start")) ?: continue
                agenda += AgendaItem(
                    id = str(o, "id"),
                    mailbox = str(o, "mailbox").lowercase(),
                    subject = str(o, "subject"),
                    start = start,
                    end = parseIso(str(o, "end")) ?: start,
                    allDay = o.optBoolean("all_day", false),
                    location = str(o, "location"),
                    isOnline = o.optBoolean("is_online", false),
                    joinUrl = str(o, "join_url"),
                    organizer = str(o, "organizer"),
                    response = str(o, "response"),
                )
            }
        }
        // All-day first, then timed by start.
        agenda.sortWith(compareBy<AgendaItem> { !it.allDay }.thenBy { it.start })

        // An explicit unread_total wins even when it disagrees with the per-mailbox sum.
        return Snapshot(
            ownerEmail = ownerEmail,
            updatedAt = parseIso(str(root, "updated_at")) ?: 0L,
            unreadTotal = if (root.has("unread_total") && !root.isNull("unread_total"))
                root.optInt("unread_total", 0)
            else
                byMailbox.values.sum(),
            unreadByMailbox = byMailbox,
            items = items,
            agenda = agenda,
        )
    }

    /** Trimmed string value of [key], or "" when it is missing or null. */
    private fun str(o: JSONObject, key: String): String =
        if (o.has(key) && !o.isNull(key)) o.optString(key, "").trim() else ""

    /**
     * Parse ISO-8601 timestamps (optional time, fraction and zone).  No
     * offset means Europe/London wall clock; "Z" means UTC; "±HH[:MM]"
     * means that offset.  Anything that doesn't match returns null.
     */
    fun parseIso(value: String?): Long? {
        val m = ISO.find(value?.trim().orEmpty()) ?: return null
        val groups = m.groupValues
        val zone = groups[8]
        // Offsets become a "GMT±HH:MM" zone id. For example "+0530" and "+05:30" both give
        // GMT+05:30, and "+05" gives GMT+05:00.
        val zoneObj = when {
            zone.isEmpty() -> SNAPSHOT_ZONE
            zone == "Z" -> TimeZone.getTimeZone("UTC")
            else -> TimeZone.getTimeZone("GMT${zone[0]}${zone.substring(1).replace(":", "").take(2)}:${
                zone.substring(1).replace(":", "").drop(2).ifEmpty { "00" }
            }")
        }
        // The fraction is cut or padded to three digits, so ".5" is 500 ms and ".123456" is 123
        // ms. With no fraction, the field is read as 0.
        val cal = Calendar.getInstance(zoneObj).apply {
            // Clears every field taken from the current instant, so only the parsed parts count.
            clear()
            set(
                groups[1].toInt(),
                groups[2].toInt() - 1,
                groups[3].toInt(),
                groups[4].ifEmpty { "0" }.toInt(),
                groups[5].ifEmpty { "0" }.toInt(),
                groups[6].ifEmpty { "0" }.toInt(),
            )
            set(Calendar.MILLISECOND, groups[7].take(3).padEnd(3, '0').ifEmpty { "000" }.toInt())
        }
        return cal.timeInMillis
    }

    // ── Display strings ───────────────────────────────────────────────────

    private fun fmt(pattern: String, zone: TimeZone) =
        SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = zone }

    /** "Sat 9 May" style header date. */
    fun headerDate(now: Long, zone: TimeZone = TimeZone.getDefault()): String =
        fmt("EEE d MMM", zone).format(now)

    /**
     * Local day number: the zone's offset at that instant is added before dividing by a day. For
     * example, 23:30 UTC in London summer time (+1 h) lands on the next day. floorDiv keeps
     * instants before 1970 on the right day.
     */
    private fun dayIndex(ms: Long, zone: TimeZone): Long =
        Math.floorDiv(ms + zone.getOffset(ms), 86_400_000L)

    /** Time on a mail row: "HH:mm" for today, the weekday within a week,
     *  otherwise "d MMM"; "" when there is no time. */
    fun mailTime(receivedAt: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        // 0 is what parse stores for a missing or bad received_at.
        if (receivedAt <= 0L) return ""
        val days = dayIndex(now, zone) - dayIndex(receivedAt, zone)
        return when {
            // A receivedAt later than today still shows a time of day instead of a negative day
            // count.
            days <= 0L -> fmt("HH:mm", zone).format(receivedAt)
            days < 7L -> fmt("EEE", zone).format(receivedAt)
            else -> fmt("d MMM", zone).format(receivedAt)
        }
    }

    /** Agenda row time: "10:00 – 11:00", "All day", or the start time alone
     *  when end <= start (bad source data must not render a negative range). */
    fun agendaTime(item: AgendaItem, zone: TimeZone = TimeZone.getDefault()): String {
        if (item.allDay) return "All day"
        val f = fmt("HH:mm", zone)
        return if (item.end > item.start)
            "${f.format(item.start)} – ${f.format(item.end)}"
        else
            f.format(item.start)
    }

    /** Response badge text (Graph enum values accepted); "" (no badge) for
     *  any other value. */
    fun responseLabel(response: String): String = when (response.trim().lowercase()) {
        "tentative", "tentativelyaccepted" -> "Tentative"
        "none", "notresponded", "not_responded" -> "Not responded"
        "declined" -> "Declined"
        else -> ""
    }

    /** The part of the mailbox address after '@', or the whole string when
     *  it has none. */
    fun mailboxMarker(mailbox: String): String =
        mailbox.substringAfter('@', mailbox)

    /** "Updated 18 min ago" style cache-age caption; hours up to two days,
     *  days after that. */
    fun ageCaption(fetchedAt: Long, now: Long): String {
        if (fetchedAt <= 0L) return ""
        // An age below zero counts as zero and shows "just now". For example, 150 min reads "2 h
        // ago" and 2880 min reads "2 days ago".
        val min = ((now - fetchedAt).coerceAtLeast(0L)) / 60_000L
        return when {
            min < 1 -> "Updated just now"
            min < 60 -> "Updated $min min ago"
            min < 60 * 48 -> "Updated ${min / 60} h ago"
            else -> "Updated ${min / 1440} days ago"
        }
    }

    // ── Agenda grouping (Today / Tomorrow, row shapes) ────────────────────

    /** A row of the agenda: section header, one event, or the empty line a
     *  day with nothing left still gets. */
    sealed class AgendaRow {
        data class Section(val title: String) : AgendaRow()
        data class Empty(val text: String) : AgendaRow()
        data class Event(val item: AgendaItem) : AgendaRow()
    }

    /**
     * Today and Tomorrow sections.  All-day events show on every day they
     * cover; today's timed events show while their end is still ahead (or,
     * without an end after the start, while their start is ahead).
     */
    fun agendaRows(
        agenda: List<AgendaItem>,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): List<AgendaRow> {
        val today = dayIndex(now, zone)
        val rows = ArrayList<AgendaRow>()
        for ((offset, title, empty) in listOf(
            Triple(0L, "Today", "Nothing else today"),
            Triple(1L, "Tomorrow", "Nothing tomorrow"),
        )) {
            val day = today + offset
            val events = agenda.filter {
                if (it.allDay) {
                    val start = dayIndex(it.start, zone)
                    // End is exclusive; without an end after the start the
                    // event covers its start day only.
                    val last = if (it.end > it.start) dayIndex(it.end - 1L, zone) else start
                    day in start..last
                } else {
                    // Tomorrow lists every timed event that starts that day. Today hides finished
                    // ones. When end <= start (parse sets end = start if it is missing), the start
                    // decides instead.
                    dayIndex(it.start, zone) == day && (
                        offset > 0 || it.end > now || (it.end <= it.start && it.start > now)
                    )
                }
            }.sortedWith(compareBy<AgendaItem> { !it.allDay }.thenBy { it.start })
            rows += AgendaRow.Section(title)
            // A day always gets its header, plus either its events or one Empty row.
            if (events.isEmpty()) rows += AgendaRow.Empty(empty)
            else events.forEach { rows += AgendaRow.Event(it) }
        }
        return rows
    }

    private val WHITESPACE = Regex("\\s+")

    /**
     * parseIso depends on this group numbering: 1–3 date, 4–6 time, 7 fraction, 8 zone. Seconds
     * are optional, and a fraction is only accepted after seconds.
     */
    private val ISO =
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$")
}
