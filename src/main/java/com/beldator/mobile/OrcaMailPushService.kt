package com.beldator.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The push connection.
 *
 * A service that holds one WebSocket to the Supabase Realtime endpoint, joins
 * this device's mail-push topic, and turns each new-mail frame into a
 * notification.
 *
 * Two modes, chosen by [OrcaMailPush.modeFor]:
 *
 *   WATCHING  Started as a foreground service with the connection
 *             notification.
 *
 *   QUIET     Started with [ACTION_QUIET]: the foreground notification is
 *             removed, the connection is kept.
 *
 * A periodic WorkManager job is the safety net for when the process dies
 * outright; this class is the fast path while it is alive.
 */
class OrcaMailPushService : Service() {

    private var netCallback: ConnectivityManager.NetworkCallback? = null

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler

    private var stopping = false

    private var socket: WebSocket? = null
    private var inForeground = false

    /**
     * Incremented on every (dis)connect. A socket only talks back for as long
     * as it is the current one, so a frame or error from a torn-down socket is
     * ignored instead of double-handled.
     */
    private var generation = 0

    private var refSeq = 0
    private var joined = false
    private var joinRef: String? = null
    private var lastFrameAt = 0L
    private val backoff = OrcaMailPush.Backoff()
    private var topic = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Socket state lives on this thread, and the blocking register and catch-up calls run
        // here, off the main thread.
        thread = HandlerThread("orca-mail-push").also { it.start() }
        handler = Handler(thread.looper)
        running = true
        registerNetworkCallback()
    }

    /**
     * Promote the service to the foreground with the connection notification.
     */
    private fun goForeground() {
        val notification = OrcaMailNotifier.connectionNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                FOREGROUND_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FOREGROUND_ID, notification)
        }
        // This lets a later QUIET start call stopForeground only when there is a notification to
        // remove.
        inForeground = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a START_STICKY restart, has no action and so takes the
        // foreground path.
        val quiet = intent?.action == ACTION_QUIET
        if (quiet) {
            if (inForeground) {
                ServiceCompat.stopForeground(
                    this,
                    ServiceCompat.STOP_FOREGROUND_REMOVE,
                )
                inForeground = false
            }
        } else {
            try {
                goForeground()
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException and friends: the OS
                // declined, so there is nothing to wait for. Stop rather than
                // hold a connection the process can be killed underneath.
                Log.w(TAG, "Foreground refused: ${e.javaClass.simpleName}: ${e.message}")
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // This check runs only after the foreground call, because a service started with
        // startForegroundService must call startForeground even when it is about to stop itself.
        if (!isEnabled(this)) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Connect runs on the handler thread, and the null check means repeated starts, such as
        // visibility changes, do not open a second socket.
        handler.post {
            if (socket == null) connect()
        }
        return START_STICKY
    }

    // [connect] bails while there is no network; coming back needs someone to
    // notice the network has come back, which is what this does.
    private fun registerNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    if (stopping) return@post
                    // Only intervene when the connection is actually in doubt.
                    // A live socket does not need to be torn down because the
                    // network flickered between two good ones.
                    val stale = !joined ||
                        System.currentTimeMillis() - lastFrameAt > HEARTBEAT_MS
                    if (stale) {
                        // Backoff built up while offline would otherwise delay the first attempt
                        // on a network that has just come back.
                        backoff.reset()
                        reconnect(0)
                    }
                }
            }
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
            // This is kept only on success, so onDestroy unregisters only what was registered.
            netCallback = callback
        } catch (e: Exception) {
            // No callback is not fatal - the heartbeat still notices, it is
            // just slower to.
            Log.w(TAG, "Network callback unavailable", e)
        }
    }

    private fun hasNetwork(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onDestroy() {
        // This is set before anything is posted, so queued callbacks that run afterwards see it
        // and bail.
        stopping = true
        running = false
        netCallback?.let { callback ->
            try {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(callback)
            } catch (_: Exception) {}
        }
        // Teardown runs on the handler thread so it is ordered after work already queued. Bumping
        // generation silences the socket's remaining callbacks.
        handler.post {
            generation++
            socket?.close(1000, "stopped")
            socket = null
            handler.removeCallbacksAndMessages(null)
            thread.quitSafely()
        }
        // "stopped" means enabled but not running; "off" means disabled.
        setState(this, if (isEnabled(this)) "stopped" else "off")
        super.onDestroy()
    }

    // ── connection ──────────────────────────────────────────────────────────

    private fun connect() {
        if (stopping) return
        val cfg = config(this)
        if (cfg == null) {
            setState(this, "not configured")
            // A missing config is not retried; only another start brings the service back.
            stopSelf()
            return
        }

        // Never open a socket the network cannot carry. The failure would be
        // immediate, and on a bad signal an immediate failure is a retry loop.
        // The connectivity callback restarts us when there is somewhere to
        // connect to.
        if (!hasNetwork()) {
            // No retry is scheduled; the network callback brings the connection back when a
            // network returns.
            setState(this, "offline")
            return
        }

        // Every listener callback below compares against this captured value.
        val gen = ++generation
        setState(this, "connecting")

        // Register first: a channel that is not on the roster will never
        // deliver.
        try {
            // This runs synchronously on the handler thread. A failure retries with backoff
            // instead of opening a socket that would not deliver.
            register(this, cfg)
        } catch (e: Exception) {
            Log.w(TAG, "Register failed: ${e.message}")
            reconnect(backoff.next())
            return
        }

        topic = OrcaMailPush.topicFor(cfg.channelId)
        joined = false
        joinRef = null
        // The silence clock starts at the attempt, not at 0, which would look dead on the first
        // tick.
        lastFrameAt = System.currentTimeMillis()

        val request = Request.Builder()
            .url(OrcaMailPush.socketUrl(cfg.url, cfg.anonKey))
            .build()

        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post {
                    // A socket replaced before it opened sends no join.
                    if (gen != generation) return@post
                    val ref = nextRef()
                    // The join's ref is kept so parse can match the server's reply to this join.
                    joinRef = ref
                    webSocket.send(OrcaMailPush.joinFrame(topic, ref, cfg.anonKey))
                    // The heartbeat starts at open, not at join. Each tick re-posts itself, and
                    // the chain ends once the generation moves on.
                    scheduleHeartbeat(gen)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post {
                    if (gen != generation) return@post
                    // Any frame counts as a sign of life, heartbeat replies included; frames that
                    // fall through to else do only this.
                    lastFrameAt = System.currentTimeMillis()
                    when (val frame = OrcaMailPush.parse(text, topic, joinRef)) {
                        is OrcaMailPush.Frame.JoinOk -> {
                            joined = true
                            // Backoff resets on a successful join, not on open, so a server that
                            // accepts the socket but refuses the join keeps backing off.
                            backoff.reset()
                            setState(this@OrcaMailPushService, "connected")
                            // Pick up anything that arrived while we were away:
                            // the push only ever delivers what is sent now.
                            try {
                                // This runs on the handler thread, so frames queue behind it until
                                // it returns. A failure leaves the connection up, and the next
                                // successful join tries again.
                                catchUp(this@OrcaMailPushService, cfg)
                            } catch (e: Exception) {
                                Log.w(TAG, "Catch-up failed: ${e.message}")
                            }
                        }
                        is OrcaMailPush.Frame.JoinError -> {
                            Log.w(TAG, "Join refused: ${frame.reason}")
                            reconnect(backoff.next())
                        }
                        is OrcaMailPush.Frame.Mail -> deliver(this@OrcaMailPushService, frame.push)
                        is OrcaMailPush.Frame.ChannelClosed -> reconnect(backoff.next())
                        else -> {}
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post {
                    if (gen != generation || stopping) return@post
                    reconnect(backoff.next())
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    if (gen != generation || stopping) return@post
                    Log.w(TAG, "Socket failed: ${t.javaClass.simpleName}: ${t.message}")
                    reconnect(backoff.next())
                }
            }
        })
    }

    /**
     * refSeq is never reset, so refs stay unique across connections. Example: join "1", heartbeats
     * "2", "3", then after a reconnect the join is "4".
     */
    private fun nextRef(): String = (++refSeq).toString()

    private fun scheduleHeartbeat(gen: Int) {
        handler.postDelayed({
            if (gen != generation || stopping) return@postDelayed
            // A half-open socket reports success to the OS and delivers
            // nothing. The only test is silence on the wire.
            if (System.currentTimeMillis() - lastFrameAt > HEARTBEAT_DEAD_MS) {
                Log.w(TAG, "No frames for ${HEARTBEAT_DEAD_MS} ms; reconnecting")
                // There is no backoff here, since a silent socket is not a refusal from the
                // server.
                reconnect(0)
                return@postDelayed
            }
            socket?.send(OrcaMailPush.heartbeatFrame(nextRef()))
            scheduleHeartbeat(gen)
        }, HEARTBEAT_MS)
    }

    private fun reconnect(delayMs: Long) {
        if (stopping) return
        // The generation is bumped before cancel, because cancel makes OkHttp report onFailure on
        // its own thread, and that callback must find a stale generation and be dropped.
        generation++
        joined = false
        socket?.cancel()
        socket = null
        setState(this, if (delayMs > 0) "reconnecting" else "connecting")
        // This clears every pending message, including the heartbeat chain and any connect already
        // scheduled, so at most one connect is ever pending.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ if (socket == null) connect() }, delayMs)
    }

    companion object {
        private const val PUSH_PREFS = "orca_mail_push"
        private const val KEY_LAST_ID = "last_push_id"
        private const val KEY_REG_SIG = "registered_signature"
        private const val KEY_REG_AT = "registered_at"

        private const val KEY_STATE = "state"
        private const val KEY_STATE_AT = "state_at"

        private const val WORK_PERIODIC = "orca-mail-push-periodic"

        private const val TAG = "OrcaMailPush"
        private const val ACTION_QUIET = "com.beldator.mobile.mailpush.QUIET"
        const val CONFIG_PREFS = "orca_config"
        const val KEY_ENABLED = "mail_push_enabled"

        const val KEY_TRACK_OPENS = "mail_track_opens"
        const val KEY_CHANNEL = "mail_push_channel_id"

        const val KEY_ACCOUNT_SLOTS = "mail_account_slots"

        private const val FOREGROUND_ID = 3233
        /**
         * This is both the ping interval and the staleness threshold used by the network callback.
         */
        private const val HEARTBEAT_MS = OrcaMailPush.HEARTBEAT_MS

        /**
         * Silence on the socket for longer than this means the connection is
         * dead and gets replaced.
         */
        private const val HEARTBEAT_DEAD_MS = OrcaMailPush.SILENCE_LIMIT_MS

        @Volatile var running = false
            private set

        /**
         * Whether the app is on screen. Changing it re-evaluates which mode
         * the service runs in.
         */
        @Volatile var appVisible = false
            private set

        fun setAppVisible(context: Context, visible: Boolean) {
            appVisible = visible
            start(context)
        }

        fun isEnabled(context: Context): Boolean =
            context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true)

        fun setEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, enabled).apply()
            if (enabled) start(context) else stop(context)
        }

        /**
         * This device's identity on the mail-push channel. Generated once and
         * kept: the roster is keyed by it, so changing it would leave a dead
         * row behind and look like a second device.
         */
        fun channelId(context: Context): String {
            val prefs = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_CHANNEL, null)
            // A stored id shorter than 32 characters is replaced. A fresh one is 32 random bytes
            // in URL-safe Base64 without padding, which is 43 characters.
            if (!existing.isNullOrEmpty() && existing.length >= 32) return existing
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val fresh = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // commit writes before returning, so the identity is on disk before anything registers
            // it.
            prefs.edit().putString(KEY_CHANNEL, fresh).commit()
            return fresh
        }

        data class Config(
            val url: String,
            val anonKey: String,
            val serviceKey: String,
            val owners: List<String>,
            val channelId: String,
        )

        /**
         * Everything the service needs, read from the widget's config. Null
         * until the URL, both keys and at least one owner email are set.
         */
        fun config(context: Context): Config? {
            val p = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
            val url = (p.getString("widget_supabase_url", null)
                ?: p.getString("supabase_url", null))?.trim()?.trimEnd('/').orEmpty()
            // The anon key serves the socket and catch-up; the service key is
            // used to register the device.
            val anon = p.getString("widget_supabase_anon_key", null)?.trim().orEmpty()
            val service = p.getString("supabase_service_key", null)?.trim().orEmpty()
            val owners = try {
                // Owners are lowercased, entries without '@' are dropped, and malformed JSON
                // yields no owners, hence a null config.
                val arr = JSONArray(p.getString("widget_owner_emails", "[]") ?: "[]")
                (0 until arr.length()).map { arr.optString(it).trim().lowercase() }
                    .filter { it.contains('@') }
            } catch (_: Exception) {
                emptyList()
            }
            if (url.isEmpty() || anon.isEmpty() || service.isEmpty() || owners.isEmpty()) {
                return null
            }
            return Config(url, anon, service, owners, channelId(context))
        }

        /**
         * Bring the service in line with the current mode. Safe to call from
         * anywhere.
         */
        fun start(context: Context) {
            try {
                ensureWorker(context)
                // Modes that start nothing leave an already-running service untouched.
                val mode = OrcaMailPush.modeFor(isEnabled(context), config(context) != null, appVisible)
                val intent = Intent(context, OrcaMailPushService::class.java)
                when (mode) {
                    // A plain startService from the background can be refused; the catch below
                    // absorbs it.
                    OrcaMailPush.Mode.QUIET -> context.startService(intent.setAction(ACTION_QUIET))
                    OrcaMailPush.Mode.WATCHING -> ContextCompat.startForegroundService(context, intent)
                    else -> {} // no service started
                }
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException and friends: the OS
                // declined.
                Log.w(TAG, "Could not start: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OrcaMailPushService::class.java))
            setState(context, "off")
            // Leave the safety net in place: turning it off means "no service
            // connection right now", not "the periodic wake never runs again".
            ensureWorker(context)
        }

        /**
         * The floor under the service: a periodic worker, kept if already
         * scheduled. 15 minutes is WorkManager's minimum interval.
         */
        fun ensureWorker(context: Context) {
            // Under KEEP, repeated calls leave an existing schedule alone, so calling this on
            // every start does not push the next run back.
            val request = PeriodicWorkRequest.Builder(OrcaMailPushWorker::class.java, 15, TimeUnit.MINUTES)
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

        // ── state ────────────────────────────────────────────────────────────

        private fun setState(context: Context, state: String) {
            context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATE, state)
                .putLong(KEY_STATE_AT, System.currentTimeMillis())
                .apply()
        }

        fun status(context: Context): JSONObject {
            val p = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return JSONObject()
                .put("enabled", isEnabled(context))
                .put("configured", config(context) != null)
                .put("running", running)
                .put("state", p.getString(KEY_STATE, "off"))
                .put("stateAt", p.getLong(KEY_STATE_AT, 0L))
                // Whether the app is exempt from battery optimizations.
                .put("batteryExempt", pm.isIgnoringBatteryOptimizations(context.packageName))
        }

        // ── rest ─────────────────────────────────────────────────────────────
        // PostgREST RPCs over OkHttp.

        private val http: OkHttpClient by lazy {
            // There is no read timeout, because the socket sits idle between frames by design;
            // liveness is left to the heartbeat.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        /**
         * callTimeout caps each REST call, including the register call that blocks the handler
         * thread, at 20 s.
         */
        private val rest: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        private fun authHeaders(b: Request.Builder, key: String): Request.Builder {
            b.header("apikey", key)
            // A key starting with "sb_" is sent only as apikey; any other key also goes as a
            // Bearer token.
            if (!key.startsWith("sb_")) b.header("Authorization", "Bearer $key")
            return b
        }

        class RpcMissing(name: String) : IllegalStateException("$name not found")

        /** POST a JSON body, returning the response text. 404 with PGRST202
         *  means the function does not exist and throws [RpcMissing], so
         *  callers can fall back. */
        private fun rpc(cfg: Config, name: String, key: String, body: JSONObject): String {
            val req = authHeaders(Request.Builder(), key)
                .url("${cfg.url}/rest/v1/rpc/$name")
                .header("Accept", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            rest.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // PGRST202 is tested before isSuccessful, so a missing function surfaces as
                // RpcMissing rather than a plain HTTP error.
                if (res.code == 404 && text.contains("PGRST202")) throw RpcMissing(name)
                if (!res.isSuccessful) throw IllegalStateException("$name HTTP ${res.code}")
                return text
            }
        }

        private fun registrationSignature(cfg: Config): String =
            OrcaMailPush.registrationSignature(cfg.url, cfg.channelId, cfg.owners.first())

        /**
         * Put this channel on the roster for the first owner, and remember
         * what was registered and when.
         */
        fun register(context: Context, cfg: Config) {
            // Only the first owner is put on the roster; catch-up still queries every owner.
            val body = JSONObject()
                .put("p_channel_id", cfg.channelId)
                .put("p_owner_email", cfg.owners.first())
                .put("p_platform", "android")
            rpc(cfg, "vc_push_register_device", cfg.serviceKey, body)
            context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_REG_SIG, registrationSignature(cfg))
                .putLong(KEY_REG_AT, System.currentTimeMillis())
                .apply()
        }

        /**
         * Make sure this channel is on the roster, without re-registering
         * while the stored registration is still fresh for the same
         * credentials.
         */
        fun ensureRegistered(context: Context, force: Boolean = false): Boolean {
            val cfg = config(context) ?: return false
            return ensureRegistered(context, cfg, force)
        }

        fun ensureRegistered(context: Context, cfg: Config, force: Boolean = false): Boolean {
            val p = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
            if (!force && OrcaMailPush.registrationFresh(
                    p.getString(KEY_REG_SIG, null),
                    p.getLong(KEY_REG_AT, 0L),
                    registrationSignature(cfg),
                    System.currentTimeMillis(),
                )
            ) return true
            return try {
                register(context, cfg)
                true
            } catch (e: Exception) {
                Log.w(TAG, "Register failed: ${e.message}")
                false
            }
        }

        /**
         * Fetch everything that arrived since the stored watermark.
         *
         * The push channel delivers what is sent while it is connected and
         * nothing else, so a reconnect (or a worker wake) would otherwise leave
         * a silent hole exactly where the OS suspended us.
         */
        @Synchronized
        fun catchUp(context: Context, cfg: Config) {
            if (!ensureRegistered(context, cfg)) {
                Log.w(TAG, "Catch-up skipped: channel not registered")
                return
            }
            val p = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
            // -1 means no watermark has been stored yet.
            val last = p.getLong(KEY_LAST_ID, -1L)
            // With no watermark, everything from id 0 is fetched only to find the highest id.
            val after = if (last < 0) 0L else last

            // Keyed by id, so a row returned for more than one owner is notified once.
            val byId = HashMap<Long, MailPushItem>()
            for (owner in cfg.owners) {
                // Prefer the channel-scoped RPC; fall back to the owner-scoped
                // one where it does not exist.
                val body = try {
                    rpc(cfg, "vc_mail_push_since_device", cfg.anonKey,
                        JSONObject().put("p_channel_id", cfg.channelId)
                            .put("p_owner_email", owner).put("p_after_id", after))
                } catch (missing: RpcMissing) {
                    rpc(cfg, "vc_mail_push_since", cfg.anonKey,
                        JSONObject().put("p_owner_email", owner).put("p_after_id", after))
                }
                // An unparseable body counts as no rows.
                val rows = try { JSONArray(body) } catch (_: Exception) { JSONArray() }
                for (i in 0 until rows.length()) {
                    MailPushItem.from(rows.optJSONObject(i) ?: continue)?.let {
                        byId[it.id] = it
                    }
                }
            }
            // With no rows, the watermark stays where it is.
            val maxId = byId.keys.maxOrNull() ?: return

            // last < 0 is a first run with no watermark: only set the
            // watermark, notify nothing.
            if (last >= 0) {
                // Mail received more than six hours ago is not notified.
                val cutoff = System.currentTimeMillis() - 21_600_000L
                // Items go out in ascending id, so the watermark that deliver raises climbs in
                // step.
                byId.values.sortedBy { it.id }
                    .filter { it.receivedAtMs == 0L || it.receivedAtMs >= cutoff }
                    .forEach { deliver(context, it) }
            }
            // Advance the watermark even while skipping stale mail - otherwise
            // the next connect re-pulls the rows we just declined, and the
            // recency guard becomes a retry loop instead of a filter.
            p.edit().putLong(KEY_LAST_ID, maxOf(maxId, last)).apply()
        }

        /** Advances the watermark, then shows the notification if
         *  [OrcaMailNotifier.claim] grants it. */
        fun deliver(context: Context, item: MailPushItem) {
            val p = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE)
            // The watermark only rises, and it moves even when claim declines the item, so a
            // declined item is not fetched again.
            if (item.id > p.getLong(KEY_LAST_ID, -1)) {
                p.edit().putLong(KEY_LAST_ID, item.id).apply()
            }
            if (!OrcaMailNotifier.claim(context, item.mailbox, item.messageId)) return
            OrcaMailNotifier.show(context, item)
        }
    }
}
