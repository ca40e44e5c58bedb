// Stand-in for Microsoft Graph (graph.microsoft.com/v1.0) and its token endpoint
// (login.microsoftonline.com), which can't be had here. The token endpoint is a plain stand-in for
// the sign-in service; Graph is a small working replacement over a calendar and a mailbox in memory.
// It serves HTTPS on 127.0.0.1:443 with the certificate the build makes for both names
// (target/graph-server.p12); the tests' hosts file points the names here.
package graph

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers Graph calendar and mail calls from the in-memory events and folders, plus refresh grants
 * at the token endpoint, over HTTPS. dispatch and receive are synchronized, so tests can fill the
 * mailbox while requests arrive. Each refresh grant mints a numbered access token and rotates the
 * refresh token, and only minted tokens pass the bearer check.
 */
class GraphServer(private var refreshToken: String) : Dispatcher() {

    data class Event(
        val subject: String,
        val start: Long,
        val end: Long,
        val location: String = "",
        val isAllDay: Boolean = false,
    )

    /** The calendar. */
    val events = ArrayList<Event>()

    /** Mail folders ("inbox", "sentitems", "drafts"), each newest last, in Graph's message form. */
    val folders = HashMap<String, MutableList<JSONObject>>()

    /** Access tokens minted so far. */
    val minted = ArrayList<String>()

    private val server = MockWebServer()

    init {
        val keys = KeyStore.getInstance("PKCS12")
        File("target/graph-server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun close() = server.shutdown()

    /** Adds a message to [folder] as received [receivedAt]. */
    @Synchronized
    fun receive(folder: String, from: String, subject: String, body: String, receivedAt: Long) {
        folders.getOrPut(folder) { ArrayList() } += JSONObject()
            .put("subject", subject)
            .put("from", JSONObject().put("emailAddress", JSONObject().put("name", from.substringBefore('@')).put("address", from)))
            .put("receivedDateTime", iso(receivedAt) + "Z")
            .put("bodyPreview", body.take(255))
            .put("body", JSONObject().put("contentType", "text").put("content", body))
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.endsWith("/oauth2/v2.0/token")) return token(form(request.body.readUtf8()))
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || bearer !in minted) {
            return json(401, JSONObject().put("error", JSONObject().put("code", "InvalidAuthenticationToken")))
        }
        // Lists are cut at $top with no @odata.nextLink, unlike Graph, which links to the next
        // page.
        val top = url.queryParameter("\$top")?.toInt() ?: 10
        val select = url.queryParameter("\$select")?.split(',')
        // A listing's items carry only the $select-ed fields, as Graph's do.
        fun page(values: List<JSONObject>) = json(200, JSONObject().put("value", JSONArray(values.map { v ->
            if (select == null) v else JSONObject().apply { select.filter { v.has(it) }.forEach { put(it, v.get(it)) } }
        })))
        return when {
            request.method == "GET" && path == "/v1.0/me/calendarView" -> {
                val from = parse(url.queryParameter("startDateTime")!!)
                val to = parse(url.queryParameter("endDateTime")!!)
                val found = events.filter { it.start < to && it.end > from }.sortedBy { it.start }.take(top)
                page(found.map {
                    JSONObject().put("subject", it.subject).put("isAllDay", it.isAllDay)
                        .put("start", JSONObject().put("dateTime", iso(it.start) + ".0000000").put("timeZone", "UTC"))
                        .put("end", JSONObject().put("dateTime", iso(it.end) + ".0000000").put("timeZone", "UTC"))
                        .put("location", JSONObject().put("displayName", it.location))
                })
            }
            request.method == "GET" && path == "/v1.0/me/mailFolders/inbox/messages" ->
                page(folder("inbox").sortedByDescending { it.getString("receivedDateTime") }.take(top))
            request.method == "GET" && path == "/v1.0/me/messages" -> {
                // $search here is a plain case-insensitive substring test on subject and body,
                // while Graph's search also matches the sender.
                val phrase = url.queryParameter("\$search").orEmpty().trim('"').lowercase()
                page(folders.values.flatten().filter {
                    it.getString("subject").lowercase().contains(phrase) ||
                        it.getJSONObject("body").getString("content").lowercase().contains(phrase)
                }.sortedByDescending { it.getString("receivedDateTime") }.take(top))
            }
            request.method == "POST" && path == "/v1.0/me/sendMail" -> {
                val message = JSONObject(request.body.readUtf8()).getJSONObject("message")
                folders.getOrPut("sentitems") { ArrayList() } += message
                MockResponse().setResponseCode(202)
            }
            request.method == "POST" && path == "/v1.0/me/messages" -> {
                val draft = JSONObject(request.body.readUtf8()).put("isDraft", true)
                folders.getOrPut("drafts") { ArrayList() } += draft
                json(201, draft)
            }
            else -> json(404, JSONObject().put("error", JSONObject().put("code", "ResourceNotFound")))
        }
    }

    private fun folder(name: String): List<JSONObject> = folders[name].orEmpty()

    /** A refresh_token grant with the current refresh token: an access token and a rotated refresh token. */
    private fun token(form: Map<String, String>): MockResponse {
        // client_id and scope are ignored here, and minted tokens never expire despite expires_in,
        // whereas the real endpoint requires client_id and its tokens expire.
        if (form["grant_type"] != "refresh_token" || form["refresh_token"] != refreshToken) {
            return json(400, JSONObject().put("error", "invalid_grant"))
        }
        val access = "access-${minted.size + 1}"
        minted += access
        refreshToken = "refresh-${minted.size + 1}"
        return json(200, JSONObject().put("token_type", "Bearer").put("expires_in", 3600)
            .put("access_token", access).put("refresh_token", refreshToken))
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        private fun utc(pattern: String) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        fun iso(ms: Long): String = utc("yyyy-MM-dd'T'HH:mm:ss").format(ms)

        private fun parse(value: String): Long = utc("yyyy-MM-dd'T'HH:mm:ss").parse(value.removeSuffix("Z"))!!.time

        private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(body.toString())
    }
}
