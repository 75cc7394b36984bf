package de.brasatra.hdsky.stubs

// Stand-in for the disc-index service (the helper that indexes Blu-ray ISO/BDMV items of an Emby
// server; the real one sits at a fixed address that can't be had): the JDK's HTTP server on
// 127.0.0.1, in memory. POST /v1/disc-index checks the request signature (HMAC-SHA256 keyed with the
// Emby access token over "<ts>\n<nonce>\n<path>\n" + body), then answers a signed index for the item
// and media source the client sent (tracks only on a forced lookup, as a server with an old track
// catalog does); POST /v1/disc-index/invalidate forgets it; GET /v1/disc-stream?token=... serves the
// title's stream bytes with Range. Tests point ServerSettings.discIndexUrl (hdsky.discindex.url) here.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class DiscIndexStub(
    private val accessToken: String,
    private val stream: ByteArray,
    private val durationMs: Long,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    /** Request bodies as received, with "_path". */
    val requests = CopyOnWriteArrayList<JSONObject>()
    /** When set, answers carry a wrong signature (a tampered or foreign response). */
    @Volatile var signWrongly = false
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): DiscIndexStub = apply {
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    private fun hmac(bytes: ByteArray): String = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(accessToken.toByteArray(), "HmacSHA256")) }
        .doFinal(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/v1/disc-stream") {
            val token = exchange.requestURI.rawQuery.orEmpty().substringAfter("token=", "")
            if (!tokens.containsKey(token)) return reply(exchange, 404, "{}".toByteArray(), null)
            return EmbyPlaybackStub.serveRange(exchange, stream, "video/mp2t")
        }
        val body = exchange.requestBody.readBytes()
        val timestamp = exchange.requestHeaders.getFirst("X-HDSKY-Timestamp").orEmpty()
        val nonce = exchange.requestHeaders.getFirst("X-HDSKY-Nonce").orEmpty()
        val signature = exchange.requestHeaders.getFirst("X-HDSKY-Signature").orEmpty()
        if (hmac("$timestamp\n$nonce\n$path\n".toByteArray() + body) != signature) {
            return reply(exchange, 401, """{"error":"bad signature"}""".toByteArray(), null)
        }
        val request = JSONObject(String(body))
        requests += JSONObject(request.toString()).put("_path", path)
        val itemId = request.optString("itemId")
        val mediaSourceId = request.optString("mediaSourceId")
        val key = "$itemId/$mediaSourceId"
        when (path) {
            "/v1/disc-index/invalidate" -> {
                tokens.values.removeAll { it == key }
                reply(exchange, 200, """{"status":"invalidated"}""".toByteArray(), nonce)
            }
            "/v1/disc-index" -> {
                val cached = tokens.containsValue(key)
                val token = tokens.entries.firstOrNull { it.value == key }?.key
                    ?: UUID.randomUUID().toString().replace("-", "").also { tokens[it] = key }
                val forced = request.optBoolean("force", false)
                val tracks = JSONArray()
                if (forced) {
                    tracks.put(JSONObject().put("kind", "audio").put("pid", 4352).put("streamType", 0x81).put("codec", "ac3")
                        .put("language", "eng").put("channels", 6).put("sampleRate", 48000).put("default", true))
                    tracks.put(JSONObject().put("kind", "subtitle").put("pid", 4608).put("streamType", 0x90).put("codec", "pgs")
                        .put("language", "chi"))
                }
                val answer = JSONObject().put("schemaVersion", 1).put("status", "ready").put("cached", cached)
                    .put("itemId", itemId).put("mediaSourceId", mediaSourceId)
                    .put("disc", JSONObject().put("playlist", 800).put("titleIndex", 0).put("durationMilliseconds", durationMs)
                        .put("chapterCount", 4).put("angleCount", 1).put("streamPath", "/v1/disc-stream?token=$token")
                        .put("streamBytes", stream.size.toLong()).put("trackCatalogVersion", if (forced) 1 else 0)
                        .put("tracks", tracks))
                reply(exchange, 200, answer.toString().toByteArray(), nonce)
            }
            else -> reply(exchange, 404, "{}".toByteArray(), nonce)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, nonce: String?) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        if (nonce != null) {
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            val signature = hmac("$timestamp\n$nonce\n".toByteArray() + bytes)
            exchange.responseHeaders.add("X-HDSKY-Timestamp", timestamp)
            exchange.responseHeaders.add("X-HDSKY-Nonce", nonce)
            exchange.responseHeaders.add("X-HDSKY-Signature", if (signWrongly) signature.reversed() else signature)
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
