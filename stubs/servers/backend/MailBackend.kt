// Stand-in for the app's mail backend (a Supabase project: PostgREST RPCs, the Realtime socket and
// the mail-action function), which can't be had here. A small working replacement on 127.0.0.1:
// mailboxes kept in memory, every answer computed from them. MockWebServer does the serving.
package backend

import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * [data] is the mailboxes' JSON: `{"mailboxes": {owner: {"items": [...], "agenda": [...]}}}`,
 * items and agenda entries in the snapshot's own form. [rpcs] are the RPCs this deployment has.
 */
class MailBackend(
    data: JSONObject,
    val anonKey: String = "anon-key",
    val serviceKey: String = "service-key",
    private val rpcs: Set<String> = ALL_RPCS,
) : Dispatcher() {

    private class Owner(val items: MutableList<JSONObject>, val agenda: JSONArray) {
        val roster = LinkedHashSet<String>()
        val pushRows = ArrayList<JSONObject>()
    }

    private val owners = HashMap<String, Owner>()
    private var nextPushId = 1L
    private val sockets = HashMap<WebSocket, MutableSet<String>>()

    /** Bodies the mail-action function accepted, oldest first. */
    val actions = ArrayList<JSONObject>()

    /** Every request path, oldest first; a socket's frames as "ws <event> <topic>". */
    val log = ArrayList<String>()

    private val server = MockWebServer()

    init {
        val boxes = data.getJSONObject("mailboxes")
        for (owner in boxes.keys()) {
            val o = boxes.getJSONObject(owner)
            val items = o.optJSONArray("items") ?: JSONArray()
            owners[owner.lowercase()] = Owner(
                (0 until items.length()).map { items.getJSONObject(it) }.toMutableList(),
                o.optJSONArray("agenda") ?: JSONArray(),
            )
        }
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun close() = server.shutdown()

    @Synchronized
    fun roster(owner: String): Set<String> = owners[owner]?.roster?.toSet().orEmpty()

    /** Takes a channel off every roster, as when the backend forgets a device. */
    @Synchronized
    fun forget(channelId: String) = owners.values.forEach { it.roster.remove(channelId) }

    @Synchronized
    fun item(owner: String, messageId: String): JSONObject? =
        owners[owner]?.items?.firstOrNull { it.optString("id") == messageId }

    /**
     * New mail arrives for [owner]: it joins the inbox, gets the next push id, and is broadcast to
     * every joined socket of a channel on the owner's roster. Returns the push row.
     */
    @Synchronized
    fun addMail(owner: String, mail: JSONObject): JSONObject {
        val o = owners.getValue(owner)
        val receivedAt = mail.optLong("received_at_ms", System.currentTimeMillis())
        val mailbox = mail.optString("mailbox", owner)
        o.items.add(0, JSONObject(mail.toString()).put("mailbox", mailbox)
            .put("received_at", iso(receivedAt)).put("is_read", false).apply { remove("received_at_ms") })
        val row = JSONObject()
            .put("id", nextPushId++)
            .put("mailbox", mailbox)
            .put("message_id", mail.getString("id"))
            .put("from_name", mail.optString("from_name"))
            .put("from_address", mail.optString("from_address"))
            .put("subject", mail.optString("subject"))
            .put("preview", mail.optString("preview"))
            .put("received_at", iso(receivedAt))
        o.pushRows += row
        for ((socket, topics) in sockets) for (channel in o.roster) {
            val topic = "realtime:mail:$channel"
            if (topic in topics) {
                socket.send(
                    JSONObject().put("topic", topic).put("event", "broadcast").put("ref", JSONObject.NULL)
                        .put("payload", JSONObject().put("event", "new_mail").put("payload", row)).toString(),
                )
            }
        }
        return row
    }

    /** Closes every joined channel with a phx_error, as a restarting Realtime node does. */
    @Synchronized
    fun closeChannels() {
        for ((socket, topics) in sockets) {
            topics.forEach { socket.send(JSONObject().put("topic", it).put("event", "phx_error").put("payload", JSONObject()).put("ref", JSONObject.NULL).toString()) }
            topics.clear()
        }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        log += path
        if (path == "/realtime/v1/websocket") {
            // The socket's key is checked at the join, as the join's access token.
            return if (request.requestUrl!!.queryParameter("apikey").isNullOrEmpty()) json(401, JSONObject())
            else MockResponse().withWebSocketUpgrade(Socket())
        }
        val key = request.getHeader("apikey")
        if (key != anonKey && key != serviceKey) return json(401, JSONObject().put("message", "Invalid API key"))
        if (path == "/functions/v1/mail-action") return mailAction(JSONObject(request.body.readUtf8()))
        // The request method is not checked, so any verb reaches an RPC. PostgREST takes RPCs only
        // by POST, or by GET for read-only functions.
        val rpc = path.removePrefix("/rest/v1/rpc/")
        if (rpc == path || rpc !in rpcs) {
            return json(404, JSONObject().put("code", "PGRST202").put("message", "Could not find the function public.$rpc"))
        }
        val body = JSONObject(request.body.readUtf8())
        val owner = owners[body.optString("p_owner_email").lowercase()]
        val channel = body.optString("p_channel_id")
        return when (rpc) {
            "vc_push_register_device" -> when {
                key != serviceKey -> json(403, JSONObject().put("message", "service key required"))
                owner == null -> json(400, JSONObject().put("message", "unknown owner"))
                else -> { owner.roster += channel; MockResponse().setResponseCode(204) }
            }
            "vc_get_mail_snapshot_device" ->
                if (owner != null && channel in owner.roster) ok(snapshot(body.getString("p_owner_email"))) else ok("null")
            "vc_get_mail_snapshot" -> ok(if (owner == null) "null" else snapshot(body.getString("p_owner_email")))
            "vc_mail_push_since_device", "vc_mail_push_since" -> {
                val after = body.optLong("p_after_id", 0)
                val visible = owner != null && (rpc == "vc_mail_push_since" || channel in owner.roster)
                ok(JSONArray(if (visible) owner.pushRows.filter { it.getLong("id") > after } else emptyList()).toString())
            }
            else -> json(404, JSONObject().put("code", "PGRST202"))
        }
    }

    private fun snapshot(ownerEmail: String): String {
        val o = owners.getValue(ownerEmail.lowercase())
        val unread = LinkedHashMap<String, Int>()
        for (item in o.items) {
            val box = item.optString("mailbox")
            unread[box] = (unread[box] ?: 0) + if (item.optBoolean("is_read", true)) 0 else 1
        }
        return JSONObject()
            .put("owner_email", ownerEmail.lowercase())
            .put("updated_at", iso(System.currentTimeMillis()))
            .put("unread_total", unread.values.sum())
            .put("unread_by_mailbox", JSONObject(unread as Map<*, *>))
            .put("items", JSONArray(o.items))
            .put("agenda", o.agenda)
            .toString()
    }

    private fun mailAction(body: JSONObject): MockResponse {
        val owner = owners.values.firstOrNull { body.optString("channel_id") in it.roster }
            ?: return json(403, JSONObject().put("error", "unknown channel"))
        val item = owner.items.firstOrNull {
            it.optString("id") == body.optString("message_id") &&
                it.optString("mailbox").equals(body.optString("mailbox"), ignoreCase = true)
        } ?: return json(404, JSONObject().put("error", "no such message"))
        when (body.optString("action")) {
            "read" -> item.put("is_read", true)
            "archive", "delete" -> owner.items.remove(item)
            "reply" -> if (body.optString("text").isBlank()) return json(400, JSONObject().put("error", "empty reply"))
            else -> return json(400, JSONObject().put("error", "unknown action"))
        }
        actions += body
        return json(200, JSONObject().put("ok", true))
    }

    /** One Realtime socket: Phoenix channel frames. */
    private inner class Socket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@MailBackend) { sockets[webSocket] = HashSet() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@MailBackend) {
            val frame = JSONObject(text)
            val topic = frame.optString("topic")
            val event = frame.optString("event")
            log += "ws $event $topic"
            // Frames other than a heartbeat or a mail-channel join, phx_leave included, get no
            // reply here and leave the topic joined. A Phoenix server answers phx_leave with a
            // phx_reply and stops that topic's broadcasts.
            val status = when {
                topic == "phoenix" && event == "heartbeat" -> "ok"
                event == "phx_join" && topic.startsWith("realtime:mail:") -> {
                    val token = frame.optJSONObject("payload")?.optString("access_token")
                    val known = owners.values.any { topic.removePrefix("realtime:mail:") in it.roster }
                    if (known && (token == anonKey || token == serviceKey)) {
                        sockets[webSocket]?.add(topic)
                        "ok"
                    } else "error"
                }
                else -> return@synchronized
            }
            val response = if (status == "ok") JSONObject() else JSONObject().put("reason", "unauthorized channel")
            webSocket.send(
                JSONObject().put("topic", topic).put("event", "phx_reply").put("ref", frame.opt("ref"))
                    .put("payload", JSONObject().put("status", status).put("response", response)).toString(),
            )
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@MailBackend) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@MailBackend) { sockets.remove(webSocket) }
        }
    }

    companion object {
        val ALL_RPCS = setOf(
            "vc_push_register_device", "vc_get_mail_snapshot_device", "vc_get_mail_snapshot",
            "vc_mail_push_since_device", "vc_mail_push_since",
        )

        fun load(file: File, rpcs: Set<String> = ALL_RPCS) = MailBackend(JSONObject(file.readText()), rpcs = rpcs)

        fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

        private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        private fun json(code: Int, body: JSONObject) = ok(body.toString()).setResponseCode(code)
    }
}
