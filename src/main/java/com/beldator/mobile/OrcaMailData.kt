package com.beldator.mobile

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shared mail cache + fetch + scheduler every mail widget (Inbox, Agenda) draws from.
 *
 * One refresh job feeds all mail widget kinds.
 */
object OrcaMailData {

    private const val TAG = "OrcaMailData"
    private const val PREFS = "orca_mail_widget"
    private const val CONFIG_PREFS = "orca_config"

    private const val KEY_JSON = "snapshot_json"
    private const val KEY_FETCHED_AT = "fetched_at"
    private const val KEY_ERROR = "last_error"
    private const val KEY_REFRESHING = "refreshing_since"
    private const val KEY_OWNER = "resolved_owner"

    const val KEY_URL = "widget_supabase_url"
    const val KEY_ANON = "widget_supabase_anon_key"
    const val KEY_OWNERS = "widget_owner_emails"

    // Per-widget mailbox filter selection; "" when none is set.
    private const val KEY_FILTER_PREFIX = "filter_"

    fun filterFor(context: Context, widgetId: Int): String =
        prefs(context).getString("$KEY_FILTER_PREFIX$widgetId", "") ?: ""

    /**
     * The filter a widget shows: the stored one, or "" (all) when [snapshot] no longer lists its
     * mailbox. The stored filter is kept; without a snapshot it is shown as is.
     */
    fun shownFilter(context: Context, widgetId: Int, snapshot: OrcaMailSnapshot.Snapshot?): String =
        filterFor(context, widgetId).let { if (snapshot == null || it in snapshot.mailboxes) it else "" }

    fun setFilter(context: Context, widgetId: Int, mailbox: String) {
        prefs(context).edit().putString("$KEY_FILTER_PREFIX$widgetId", mailbox).apply()
    }

    fun clearFilters(context: Context, widgetIds: IntArray) {
        val e = prefs(context).edit()
        // All removals go into one edit and one apply.
        for (id in widgetIds) e.remove("$KEY_FILTER_PREFIX$id")
        e.apply()
    }

    private const val WORK_PERIODIC = "orca-mail-widgets-periodic"
    private const val WORK_NOW = "orca-mail-widgets-now"

    private const val MIN_REFRESH_GAP_MS = 60_000L

    /** Widget state as last stored in the cache. */
    data class Cached(
        val snapshot: OrcaMailSnapshot.Snapshot?,
        val fetchedAt: Long,
        val error: String,
        val refreshing: Boolean,
        val configured: Boolean,
    )

    /** Read-only view of the cached snapshot and refresh state. */
    fun readCached(context: Context): Cached {
        val p = prefs(context)
        /**
         * A corrupt cached snapshot reads as null instead of failing the redraw.
         */
        val snapshot = try {
            OrcaMailSnapshot.parse(p.getString(KEY_JSON, null))
        } catch (e: Exception) {
            Log.w(TAG, "Cached snapshot unreadable", e)
            null
        }
        val refreshingSince = p.getLong(KEY_REFRESHING, 0L)
        return Cached(
            snapshot = snapshot,
            fetchedAt = p.getLong(KEY_FETCHED_AT, 0L),
            error = p.getString(KEY_ERROR, "") ?: "",
            // A refresh marker older than 30s no longer counts as refreshing.
            refreshing = refreshingSince > 0L &&
                System.currentTimeMillis() - refreshingSince < 30_000L,
            configured = config(context) != null,
        )
    }

    private data class Config(val url: String, val key: String, val owners: List<String>)

    private fun config(context: Context): Config? {
        val sp = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
        val url = (sp.getString(KEY_URL, null) ?: sp.getString("supabase_url", null))
            ?.trim()?.trimEnd('/') ?: ""
        /**
         * A blank widget key falls through to the service key.
         */
        val key = (sp.getString(KEY_ANON, null)?.takeIf { it.isNotBlank() }
            ?: sp.getString("supabase_service_key", null))?.trim() ?: ""
        /**
         * Owners are lowercased and entries without '@' dropped. Malformed JSON gives an empty
         * list, which makes the config null.
         */
        val owners = try {
            val arr = JSONArray(sp.getString(KEY_OWNERS, "[]") ?: "[]")
            (0 until arr.length()).map { arr.optString(it).trim().lowercase() }
                .filter { it.contains('@') }
        } catch (_: Exception) {
            emptyList()
        }
        /**
         * Any missing part means unconfigured, which readCached reports as configured = false.
         */
        if (url.isEmpty() || key.isEmpty() || owners.isEmpty()) return null
        return Config(url, key, owners)
    }

    /** Stores the widget's Supabase URL, key and owner e-mail list. */
    fun saveConfig(
        context: Context,
        url: String,
        anonKey: String,
        ownerEmailsJson: String,
    ) {
        context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, url)
            .putString(KEY_ANON, anonKey)
            .putString(KEY_OWNERS, ownerEmailsJson)
            .apply()
    }

    private class RpcMissing : Exception()

    /**
     * Pull the latest snapshot for the first owner that yields one. Returns true on a usable
     * snapshot.
     *
     * Tries the device-scoped RPC first and falls back to the owner-only one.
     */
    fun fetchNow(context: Context): Boolean {
        val p = prefs(context)
        val cfg = config(context)
        if (cfg == null) {
            // Clearing the marker keeps the widget from showing a refresh in progress.
            p.edit()
                .putString(KEY_ERROR, "Open Orca once to connect the widget")
                .putLong(KEY_REFRESHING, 0L).apply()
            return false
        }

        val resolvedOwner = p.getString(KEY_OWNER, "").orEmpty()
        /**
         * The last owner that yielded a snapshot is tried first, then the configured owners.
         * distinct() keeps it from being tried twice, and the filter drops the "" default and an
         * owner that is no longer configured, as after signing in with another account.
         */
        val owners = (listOf(resolvedOwner) + cfg.owners)
            .filter { it in cfg.owners }.distinct()
        val channelId = OrcaMailPushService.channelId(context)
        OrcaMailPushService.ensureRegistered(context)

        var lastError = ""
        var attempt = 0

        /**
         * At most two passes: the second runs only after a forced push registration succeeds on
         * the first.
         */
        while (attempt < 2) {
            var needsRegister = false
            var rpcMissing = false
            // Reset per pass, so only the final pass's error is reported.
            lastError = ""
            for (owner in owners) {
                try {
                    val json = callRpc(cfg, channelId, owner)
                    val snapshot = OrcaMailSnapshot.parse(json)
                    if (snapshot == null) {
                        // No snapshot for this device yet; a forced push registration may help.
                        needsRegister = true
                        continue
                    }

                    // Success clears the error and the refreshing marker. The owner is stored
                    // lowercase so the next fetch tries it first.
                    p.edit()
                        .putString(KEY_JSON, json)
                        .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                        .putString(KEY_ERROR, "")
                        .putString(KEY_OWNER, snapshot.ownerEmail.lowercase())
                        .putLong(KEY_REFRESHING, 0L)
                        .apply()
                    return true
                } catch (_: RpcMissing) {
                    // The snapshot RPC is not deployed; no other owner will fare better.
                    lastError = "Mail snapshot is not set up yet"
                    rpcMissing = true
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "Snapshot fetch failed for $owner: ${e.message}")
                    // A later owner's failure overwrites an earlier one's message.
                    lastError = if (e is IOException) "Offline" else "Couldn't refresh"
                }
            }
            // Retry only if some owner had no snapshot yet and the RPC exists. Repeating after
            // RpcMissing could not help.
            if (attempt == 0 && !rpcMissing && needsRegister &&
                OrcaMailPushService.ensureRegistered(context, true)
            ) {
                attempt++
                continue
            }
            break
        }

        /**
         * Every owner returned no snapshot without an error when lastError is still empty.
         */
        p.edit()
            .putString(KEY_ERROR, lastError.ifEmpty { "No mail snapshot yet" })
            .putLong(KEY_REFRESHING, 0L)
            .apply()
        return false
    }

    private fun callRpc(cfg: Config, channelId: String, owner: String): String {
        return try {
            post(
                cfg,
                "vc_get_mail_snapshot_device",
                JSONObject().put("p_channel_id", channelId).put("p_owner_email", owner),
            )
        } catch (e: RpcMissing) {
            // Device-scoped RPC absent: fall back to the owner-only one.
            post(cfg, "vc_get_mail_snapshot", JSONObject().put("p_owner_email", owner))
        }
    }

    private fun post(cfg: Config, function: String, body: JSONObject): String {
        val req = Request.Builder()
            .url("${cfg.url}/rest/v1/rpc/$function")
            .header("apikey", cfg.key)
            .header("Authorization", "Bearer ${cfg.key}")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The body is read before the status check because detecting a missing RPC needs the text.
        // use() closes the response.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // PostgREST answers with HTTP 404 PGRST202 when the RPC is absent.
            if (resp.code == 404 && text.contains("PGRST202")) throw RpcMissing()
            // error() throws IllegalStateException, which fetchNow reports as "Couldn't refresh".
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            return text
        }
    }

    /**
     * One client is shared by all fetches. callTimeout caps each call at 20 s overall.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True if at least one mail widget kind is on a home screen. */
    fun hasAnyWidget(context: Context): Boolean {
        // Without a widget manager no widget can exist.
        val mgr = AppWidgetManager.getInstance(context) ?: return false
        val providers = listOf(
            OrcaInboxWidget::class.java,
            OrcaAgendaWidget::class.java,
        )
        return providers.any { cls ->
            mgr.getAppWidgetIds(ComponentName(context, cls))?.isNotEmpty() == true
        }
    }

    /** Periodic backstop. KEEP so rescheduling never replaces an existing schedule. */
    fun ensureScheduled(context: Context) {
        // 15 minutes is WorkManager's minimum periodic interval. Runs wait for a connected
        // network.
        val request = PeriodicWorkRequest.Builder(OrcaMailRefreshWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Cancels the periodic backstop. */
    fun cancelSchedule(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_PERIODIC)
    }

    /**
     * Enqueues a one-off refresh, replacing any pending one. Skipped when the last fetch is
     * under a minute old, unless [force] is set; [force] also marks the cache as refreshing.
     */
    fun refreshSoon(context: Context, force: Boolean = false) {
        val p = prefs(context)
        // With no prior fetch, fetchedAt is 0 and the gap check never throttles. A fetch 40 s ago
        // (< 60 s) skips this call.
        if (!force && System.currentTimeMillis() - p.getLong(KEY_FETCHED_AT, 0L) < MIN_REFRESH_GAP_MS) return
        // readCached treats this as refreshing for 30 s or until a fetch clears it.
        if (force) p.edit().putLong(KEY_REFRESHING, System.currentTimeMillis()).apply()
        val request = OneTimeWorkRequest.Builder(OrcaMailRefreshWorker::class.java).build()
        // REPLACE drops any pending one-off request, so repeated calls collapse into one fetch.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NOW,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** Foreground hook: schedule backstop + one immediate fetch. */
    fun onAppForeground(context: Context) {
        // Any failure here is logged and swallowed so the foreground hook never throws.
        try {
            if (!hasAnyWidget(context)) return
            ensureScheduled(context)
            refreshSoon(context)
        } catch (e: Exception) {
            Log.w(TAG, "Foreground refresh skipped", e)
        }
    }

    /** Redraw every mail widget kind from the cache. */
    fun redrawAll(context: Context) {
        OrcaInboxWidget.updateAll(context)
        OrcaAgendaWidget.updateAll(context)
    }
}
