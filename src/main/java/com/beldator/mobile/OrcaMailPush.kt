package com.beldator.mobile

import java.net.URLEncoder
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Realtime new-mail push. Pure logic with no Android imports: the Supabase Realtime (Phoenix
 * channels) frames, the notification text helpers, the avatar helpers and the reconnect backoff.
 */
object OrcaMailPush {

    // ── Wire constants ───────────────────────────────────────────────────────────────────────
    /** The broadcast event that carries new mail. */
    const val PUSH_EVENT = "new_mail"

    /** Interval between heartbeats. */
    const val HEARTBEAT_MS: Long = 25_000

    /**
     * The longest the socket may go without any inbound frame before it is considered dead and
     * reconnected.
     */
    const val SILENCE_LIMIT_MS: Long = HEARTBEAT_MS * 2 + 15_000

    // ── Realtime protocol ────────────────────────────────────────────────────────────────────

    sealed class Frame {
        /** The join was accepted. */
        object JoinOk : Frame()

        /** The join was refused, with the server's reason. */
        data class JoinError(val reason: String) : Frame()

        /** A `new_mail` broadcast on our channel topic. */
        data class Mail(val push: MailPushItem) : Frame()

        /** The channel was closed or errored by the server (`phx_close` / `phx_error`). */
        data class ChannelClosed(val event: String) : Frame()

        /** A heartbeat reply (`phx_reply` on `phoenix`). */
        object HeartbeatOk : Frame()

        /** A frame we do not act on (other topics, other events, non-JSON). */
        object Other : Frame()
    }

    /** Realtime socket URL. The API key travels as an `apikey` query parameter. */
    fun socketUrl(supabaseUrl: String, apiKey: String): String {
        val base = supabaseUrl.trim()
            .replaceFirst(Regex("^https://", RegexOption.IGNORE_CASE), "wss://")
            .replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "ws://")
        val enc = URLEncoder.encode(apiKey, "UTF-8")
        return "$base/realtime/v1/websocket?apikey=$enc"
    }

    /** Channel topic for one mail channel. */
    fun topicFor(channelId: String): String = "realtime:mail:$channelId"

    /**
     * The join frame. Broadcast-only options, `private` stays false; `join_ref == ref`, and the
     * caller's access token rides in the payload.
     */
    fun joinFrame(topic: String, ref: String, accessToken: String): String = JSONObject()
        .put("topic", topic)
        .put("event", "phx_join")
        .put("ref", ref)
        .put("join_ref", ref)
        .put(
            "payload",
            JSONObject()
                .put(
                    "config",
                    JSONObject()
                        .put("broadcast", JSONObject().put("", false).put("self", false))
                        .put("presence", JSONObject().put("key", ""))
                        .put("postgres_changes", JSONArray())
                        .put("private", false),
                )
                .put("access_token", accessToken),
        ).toString()

    /** The connection heartbeat frame. */
    fun heartbeatFrame(ref: String): String = JSONObject()
        .put("topic", "phoenix")
        .put("event", "heartbeat")
        .put("payload", JSONObject())
        .put("ref", ref)
        .toString()

    /**
     * Parse one Realtime frame defensively. Only replies on the `phoenix` heartbeat topic and
     * frames on our channel [topic] are acted on; everything else is [Frame.Other].
     */
    fun parse(text: String, topic: String, joinRef: String?): Frame {
        val root = try {
            JSONObject(text)
        } catch (e: Exception) {
            return Frame.Other
        }
        val frameTopic = root.optString("topic")
        val event = root.optString("event")
        val ref = if (root.isNull("ref")) null else root.optString("ref")
        val payload = root.optJSONObject("payload") ?: JSONObject()
        if (event == "phx_reply") {
            val ok = payload.optString("status") == "ok"
            if (frameTopic == "phoenix") return if (ok) Frame.HeartbeatOk else Frame.Other
            if (frameTopic == topic) {
                // A reply only counts for the join when it echoes the join ref.
                if (ref == null || ref != joinRef) return Frame.Other
                return if (ok) {
                    Frame.JoinOk
                } else {
                    val reason = payload.optJSONObject("response")?.optString("reason").orEmpty()
                    Frame.JoinError(reason.ifEmpty { "join refused" })
                }
            }
            return Frame.Other
        }
        if (frameTopic != topic) return Frame.Other
        if (event == "phx_close" || event == "phx_error") return Frame.ChannelClosed(event)
        if (event == "broadcast" && payload.optString("event") == PUSH_EVENT) {
            val inner = payload.optJSONObject("payload") ?: return Frame.Other
            val push = MailPushItem.from(inner) ?: return Frame.Other
            return Frame.Mail(push)
        }
        return Frame.Other
    }

    // ── Notification model ───────────────────────────────────────────────────────────────────

    /** How long a stored register session may be reused for a live socket (6 h). */
    const val REGISTER_MAX_AGE_MS: Long = 6 * 60 * 60_000

    enum class Mode { OFF, QUIET, WATCHING }

    /**
     * What the push service should be doing: [Mode.OFF] unless instant push is on and configured;
     * otherwise [Mode.QUIET] while the app is visible and [Mode.WATCHING] while it is not.
     */
    fun modeFor(instant: Boolean, configured: Boolean, appVisible: Boolean): Mode = when {
        !instant || !configured -> Mode.OFF
        appVisible -> Mode.QUIET
        else -> Mode.WATCHING
    }

    /** The part of the mailbox address after '@', or the whole address when it has none. */
    fun mailboxMarker(mailbox: String): String {
        val at = mailbox.indexOf('@')
        return if (at >= 0) mailbox.substring(at + 1) else mailbox
    }

    /** Dedupe key: the trimmed, lower-cased mailbox, `|`, and the trimmed message id. */
    fun key(mailbox: String, messageId: String): String =
        "${mailbox.trim().lowercase(Locale.ROOT)}|${messageId.trim()}"

    /**
     * Expanded mail text: the subject (or "(No subject)"), then the cleaned-up preview on its own
     * line, clipped at 200 characters.
     */
    fun bigText(subject: String, preview: String): String {
        val title = subject.trim().ifEmpty { "(No subject)" }
        val body = preview
            .replace(Regex("\\s+"), " ")
            .trim()
        if (body.isEmpty()) return title
        val cap = 200
        val clipped = if (body.length <= cap) body else body.substring(0, cap).trimEnd()
        return "$title\n$clipped"
    }

    // ── Contact glyphs ───────────────────────────────────────────────────────────────────────

    /** The avatar palette, as ARGB values. */
    val AVATAR_COLOURS = longArrayOf(
        0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFD84315, 0xFF00695C, 0xFF283593, 0xFF4E342E,
    )

    /**
     * Up to two initials from the words of [name]; otherwise the first letter or digit of
     * [address] (or of [name] when there is no address), else `?`.
     */
    fun initials(name: String?, address: String?): String {
        val spaced = (name ?: "").replace(Regex("[._]"), " ").replace(Regex("[,;()<>\\[\\]]"), " ").replace(Regex("['\"]"), "").trim()
        val parts = spaced.split(Regex("\\s+")).filter { it.any(Char::isLetterOrDigit) && '@' !in it }
        if (parts.isNotEmpty()) {
            return parts.take(2)
                .joinToString("") { it.firstOrNull { c -> c.isLetterOrDigit() }?.toString() ?: "" }
                .uppercase()
        }
        val source = (address ?: name ?: "").trim()
        val first = source.firstOrNull { it.isLetterOrDigit() }
        return if (first != null) first.uppercaseChar().toString() else "?"
    }

    /** Deterministic colour: FNV-1a over the trimmed, lower-cased key picks a palette entry. */
    fun avatarColour(key: String?): Int {
        var hash = -0x7ee3623b
        for (c in (key ?: "").trim().lowercase(Locale.ROOT)) {
            hash = (hash xor c.code) * 0x01000193
        }
        return AVATAR_COLOURS[(hash.toLong() and 0xffffffffL).rem(AVATAR_COLOURS.size).toInt()].toInt()
    }

    /** Dedupe list trim: keeps the newest [max] keys (oldest first). */
    fun trimNotified(keys: List<String>, max: Int = 300): List<String> =
        if (keys.size <= max) keys else keys.subList(keys.size - max, keys.size)

    /** The (url, channel, owner) signature a stored register session is reused under. */
    fun registrationSignature(url: String, channelId: String, owner: String): String =
        "${url.trim()}|$channelId|${owner.trim().lowercase(Locale.ROOT)}"

    /**
     * Whether a stored register session may be reused: same signature and under [maxAgeMs] old.
     * Pure, the clock is passed in.
     */
    fun registrationFresh(
        storedSignature: String?,
        storedAtMs: Long,
        signature: String,
        nowMs: Long,
        maxAgeMs: Long = REGISTER_MAX_AGE_MS,
    ): Boolean = storedSignature == signature && storedAtMs > 0 && nowMs - storedAtMs in 0 until maxAgeMs

    /**
     * Reconnect backoff: exponential from [baseMs] doubling per attempt, capped at [maxMs], with
     * up to 20% positive jitter. Deterministic given the injected [random] and the attempt count.
     */
    class Backoff(
        private val baseMs: Long = 1_000,
        private val maxMs: Long = 60_000,
        private val random: Random = Random.Default,
    ) {
        var attempt = 0
            private set

        /** The next delay in milliseconds; advances the attempt counter. */
        fun next(): Long {
            val exponent = attempt.coerceAtMost(16)
            val base = (baseMs * (1L shl exponent)).coerceAtMost(maxMs)
            attempt++
            val jitter = (base * 0.2 * random.nextDouble()).toLong()
            return base + jitter
        }

        /** Starts the backoff over from the first attempt. */
        fun reset() {
            attempt = 0
        }
    }
}
