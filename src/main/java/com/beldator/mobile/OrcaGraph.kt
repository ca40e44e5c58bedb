/*
 * Reads and writes the user's mailbox and calendar through Microsoft Graph, answering with short
 * English sentences or, for a mail search, a JSON array string. Each Graph call first goes through
 * accessToken, which trades the refresh token stored in the orca_config preferences for an access
 * token, caches it in the volatile fields below, and writes back any rotated refresh token. Reads
 * go through graphGet, which turns any failure into null so callers can reply with a fallback
 * sentence. Writes go through httpExec, which turns the outcome into a status sentence. Every call
 * blocks on network I/O, so callers must run off the main thread.
 */
package com.beldator.mobile

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OrcaGraph — reads the user's Microsoft data (calendar, email) directly from
 * Microsoft Graph using a token Orca mints from the user's own refresh token
 * (stored in orca_config). No backend round trip needed for reads.
 *
 * Calendar and status results are plain spoken-English strings; email search
 * results are returned as a JSON array.
 */
object OrcaGraph {
    // Fallback client_id used when orca_config has no ms_client_id.
    private const val DEFAULT_CLIENT_ID = "YOUR_MS_CLIENT_ID"
    private const val GRAPH = "https://graph.microsoft.com/v1.0"
    /**
     * Requested on every refresh, so each minted access token carries both the mail and the
     * calendar permissions.
     */
    private const val SCOPES =
        "openid profile email offline_access User.Read Mail.Read Mail.ReadWrite Mail.Send Calendars.ReadWrite"

    /**
     * One shared client for the token endpoint and all Graph calls; the read timeout bounds how
     * long a caller can block on a reply.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * A lambda rather than a stored value, because the preferences can only be opened once a
     * Context is passed in.
     */
    private val prefs = { ctx: Context -> ctx.getSharedPreferences("orca_config", Context.MODE_PRIVATE) }

    /**
     * Volatile so that a token minted on one thread is seen by calls on other threads.
     */
    @Volatile private var accessToken: String? = null
    @Volatile private var expiresAt: Long = 0L
    /** The refresh token the cached [accessToken] was minted from, after any rotation. */
    @Volatile private var mintedFrom: String? = null

    /**
     * Only checks that a refresh token is present, not that it still works, so a revoked token
     * passes here and fails later in accessToken.
     */
    fun isConfigured(ctx: Context): Boolean =
        prefs(ctx).getString("ms_refresh_token", "").orEmpty().isNotEmpty()

    /** Mint (and cache) a Graph access token from the stored refresh token. */
    private fun accessToken(ctx: Context): String? {
        val cached = accessToken
        val prefs = prefs(ctx)
        val refresh = prefs.getString("ms_refresh_token", "").orEmpty()
        // expiresAt starts at 0, so the first call always mints a token. A token minted from another
        // refresh token, as after setGraphConfig signs in another account, is not reused.
        if (cached != null && mintedFrom == refresh && System.currentTimeMillis() < expiresAt - 60_000) return cached

        // With no refresh token there is nothing to trade, so callers get null and answer with
        // their own fallback.
        if (refresh.isEmpty()) {
            Log.w("OrcaVoice", "graph: no refresh token in orca_config")
            return null
        }
        // A client secret is added to the form only when one is stored; the tenant falls back to
        // common when none is set.
        val clientId = prefs.getString("ms_client_id", "").orEmpty().ifEmpty { DEFAULT_CLIENT_ID }
        val clientSecret = prefs.getString("ms_client_secret", "").orEmpty()
        val tenant = prefs.getString("ms_tenant_id", "").orEmpty().ifEmpty { "common" }

        val endpoint = "https://login.microsoftonline.com/$tenant/oauth2/v2.0/token"
        val body = FormBody.Builder()
            .add("client_id", clientId)
            .add("grant_type", "refresh_token")
            .add("refresh_token", refresh)
            .add("scope", SCOPES)
            .apply { if (clientSecret.isNotEmpty()) add("client_secret", clientSecret) }
            .build()

        return try {
            http.newCall(Request.Builder().url(endpoint).post(body).build()).execute().use { resp ->
                val txt = resp.body?.string() ?: return null
                // The body is parsed before the status check, so an error reply that is not JSON
                // throws and ends in the catch, which also returns null.
                val json = JSONObject(txt)
                if (!resp.isSuccessful) {
                    Log.e("OrcaVoice", "graph token refresh failed ${resp.code}: ${txt.take(200)}")
                    return null
                }
                Log.i("OrcaVoice", "graph token refresh ok")
                val token = json.optString("access_token", "")
                if (token.isEmpty()) return null
                accessToken = token
                // Example: expires_in 3600 gives expiresAt = now + 3,600,000 ms, and the 60-second
                // margin above lets the token be reused for about 59 minutes; without expires_in,
                // 3600 is assumed.
                expiresAt = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000
                // Persist a rotated refresh token if the server returned a new one.
                val newRefresh = json.optString("refresh_token", "")
                if (newRefresh.isNotEmpty() && newRefresh != refresh) {
                    prefs.edit().putString("ms_refresh_token", newRefresh).apply()
                }
                // Records the refresh token now in the preferences, so the next call's mintedFrom
                // == refresh check passes and the cached token is reused instead of minted again.
                mintedFrom = newRefresh.ifEmpty { refresh }
                token
            }
        } catch (e: Exception) {
            // Network and JSON errors both end here as null, without logging.
            null
        }
    }

    private fun graphGet(ctx: Context, pathAndQuery: String): JSONObject? {
        val token = accessToken(ctx) ?: return null
        // The Prefer header asks Graph for plain-text message bodies, which searchEmail then
        // copies into its JSON.
        val req = Request.Builder()
            .url("$GRAPH$pathAndQuery")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Prefer", "outlook.body-content-type=\"text\"")
            .get().build()
        // A missing token, a non-2xx status and a thrown exception all yield null, so callers
        // cannot tell these cases apart.
        return try {
            http.newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: return null
                if (!resp.isSuccessful) {
                    Log.e("OrcaVoice", "graph GET $pathAndQuery -> ${resp.code}: ${txt.take(200)}")
                    null
                } else JSONObject(txt)
            }
        } catch (e: Exception) {
            Log.e("OrcaVoice", "graph GET $pathAndQuery failed: ${e.message}"); null
        }
    }

    /** Calendar for a day, returned as spoken-English text. dayOffset: 0 = today, 1 = tomorrow. */
    fun getCalendar(ctx: Context, dayOffset: Int): String {
        if (!isConfigured(ctx)) return "Your Microsoft account isn't connected — open the Orca app to sign in."
        // Builds the local-time window from midnight of the chosen day to the next midnight, then
        // writes it in UTC. Example: in UTC+2, local midnight is sent as 22:00:00Z of the previous
        // day.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, dayOffset)
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.time
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val end = cal.time
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Graph returns the events sorted by start and capped at 25, so a busier day is cut short.
        val q = "/me/calendarView?startDateTime=${iso.format(start)}&endDateTime=${iso.format(end)}" +
                "&\$select=subject,start,end,location,isAllDay&\$orderby=start/dateTime&\$top=25"
        val data = graphGet(ctx, q) ?: return "I couldn't reach your calendar just then."
        val events = data.optJSONArray("value") ?: JSONArray()
        if (events.length() == 0) {
            // Only an offset of 0 is spoken as "today"; any other offset, including a negative
            // one, becomes "that day".
            return if (dayOffset == 0) "Nothing in your calendar today." else "Nothing in your calendar that day."
        }
        val sb = StringBuilder()
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            val subject = e.optString("subject", "(no title)")
            val loc = e.optJSONObject("location")?.optString("displayName", "") ?: ""
            val allDay = e.optBoolean("isAllDay", false)
            // All-day events have no time prefix; other events show their start time, or an empty
            // time if formatTime cannot parse it.
            if (allDay) sb.append("All day: $subject") else {
                val st = e.optJSONObject("start")?.optString("dateTime")
                sb.append("${formatTime(st)} — $subject")
            }
            if (loc.isNotBlank()) sb.append(" ($loc)")
            sb.append("\n")
        }
        // trim drops the newline left after the last event.
        return sb.toString().trim()
    }

    private fun formatTime(graphDateTime: String?): String {
        if (graphDateTime.isNullOrEmpty()) return ""
        return try {
            // Parse the Graph timestamp as UTC and show it as HH:mm in the device's time zone.
            val trimmed = graphDateTime.substringBefore(".").removeSuffix("Z")
            val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(trimmed) ?: return ""
            SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(parsed)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Inbox headlines (sender + subject + received at), optionally search.
     * Uses Graph $search for queries, otherwise the recent-messages listing.
     */
    fun searchEmail(ctx: Context, query: String): String {
        if (!isConfigured(ctx)) return "Your Microsoft account isn't connected — open the Orca app to sign in."
        // A blank query lists the 5 newest inbox messages without bodies; any other query searches
        // all messages, returns up to 6 and also asks for the body.
        val q = if (query.isBlank()) {
            "/me/mailFolders/inbox/messages?\$top=5&\$orderby=receivedDateTime desc&\$select=subject,from,receivedDateTime,bodyPreview"
        } else {
            // Search phrase is sent in quotes.
            "/me/messages?\$search=" + URLEncoder.encode("\"${query.replace("\"", "")}\"", "UTF-8") +
            "&\$top=6&\$select=subject,from,receivedDateTime,bodyPreview,body"
        }
        // Failures and empty results come back as English sentences, so a caller gets either a
        // sentence or a JSON array string.
        val data = graphGet(ctx, q) ?: return "I couldn't reach your email just then."
        val msgs = data.optJSONArray("value") ?: JSONArray()
        if (msgs.length() == 0) {
            return if (query.isBlank()) "Your inbox looks empty." else "I couldn't find an email matching \"$query\"."
        }
        // Return structured, untrusted data as JSON.
        val out = JSONArray()
        for (i in 0 until msgs.length()) {
            val m = msgs.getJSONObject(i)
            val from = m.optJSONObject("from")?.optJSONObject("emailAddress")
            // The body is cut to its first 900 characters and stored only when it is not blank, so
            // results from the blank-query listing never have a body key.
            val body = (m.optJSONObject("body")?.optString("content", "") ?: "").take(900)
            out.put(JSONObject().apply {
                put("from", from?.optString("name", "") ?: "")
                put("fromAddress", from?.optString("address", "") ?: "")
                put("subject", m.optString("subject", ""))
                put("received", m.optString("receivedDateTime", ""))
                put("preview", m.optString("bodyPreview", ""))
                if (body.isNotBlank()) put("body", body)
            })
        }
        return out.toString()
    }

    /** Outbound email. send=true sends via /me/sendMail; false creates a draft. */
    fun emailAction(ctx: Context, to: String, subject: String, body: String, send: Boolean): String {
        // The recipient is checked before the account, so a missing address is asked for even when
        // no account is connected.
        if (to.isBlank()) return "Who should I email?"
        if (!isConfigured(ctx)) return "Your Microsoft account isn't connected — open the Orca app to sign in."
        val token = accessToken(ctx) ?: return "I couldn't authenticate with your email account."
        // Without a subject, the first six words of the body are used. Example: "  can we move
        // lunch to friday please" gives "can we move lunch to friday". A blank body splits into
        // one empty word and falls back to "Quick note".
        val subj = subject.ifBlank { body.trim().split(Regex("\\s+")).take(6).joinToString(" ").ifBlank { "Quick note" } }
        val msg = JSONObject().apply {
            put("subject", subj)
            put("body", JSONObject().apply { put("contentType", "Text"); put("content", body) })
            put("toRecipients", JSONArray().put(
                JSONObject().put("emailAddress", JSONObject().put("address", to))))
        }
        // Sending wraps the message with saveToSentItems; posting the bare message to /me/messages
        // stores it as a draft and does not send it.
        return if (send) {
            val payload = JSONObject().apply { put("message", msg); put("saveToSentItems", true) }
            httpExec(Request.Builder().url("$GRAPH/me/sendMail")
                .addHeader("Authorization", "Bearer $token")
                .post(payload.toString().toRequestBody("application/json".toMediaType())).build(),
                ok = "Sent to $to.", fail = "Sending failed")
        } else {
            httpExec(Request.Builder().url("$GRAPH/me/messages")
                .addHeader("Authorization", "Bearer $token")
                .post(msg.toString().toRequestBody("application/json".toMediaType())).build(),
                ok = "I've saved a draft to $to in your Drafts folder. Say \"approved\" if you want me to send it.",
                fail = "Drafting failed")
        }
    }

    /**
     * Reads only the status code. Example: a 403 with fail "Sending failed" gives "Sending failed
     * (403)."; a thrown exception appends its message after a colon.
     */
    private fun httpExec(req: Request, ok: String, fail: String): String {
        return try {
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) ok else "$fail (${resp.code})."
            }
        } catch (e: Exception) { "$fail: ${e.message}" }
    }
}
