package de.brasatra.hdsky.stubs

// Stand-in for a user's Emby server, the part playback talks to: the JDK's HTTP server on 127.0.0.1,
// everything in memory. It answers as EmbyPlaybackApi and the player read it: Items/{id}/PlaybackInfo
// (media sources from the item, direct play only when the request enables it), Videos/{id}/stream.*
// (the item's media bytes, with HTTP Range / 206), Videos/{id}/{sourceId}/Subtitles/{index}/Stream.srt (the item's
// external SubRip subtitle, listed as an external stream of its media source), Users/{uid}/Items/{id}?Fields=Chapters (chapter
// markers), Sessions/Playing[/Progress|/Stopped] (kept as reports) and Users/{uid}/PlayedItems/{id}.
// The media are real files made in code (16-bit PCM WAV of a tone, see wavTone); nothing is fetched.
// Every call must carry the access token (X-Emby-Token header or api_key query). With serve(embyStub) it
// answers, for the general Emby stand-in (EmbyStub), the playback calls that one does not know.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class EmbyPlaybackStub(
    val accessToken: String = "stub-token",
    val userId: String = "user-1",
) : AutoCloseable {
    /** One playable item with its media bytes; chapters are (MarkerType, name, startMs). */
    class Item(
        val id: String,
        val name: String,
        val type: String,
        val container: String,
        val media: ByteArray,
        val runtimeMs: Long,
        val chapters: List<Triple<String, String, Long>> = emptyList(),
        val bitrate: Int = 128_000,
        val seriesId: String = "",
        val indexNumber: Int = 0,
        val parentIndexNumber: Int = 0,
        /** SubRip text of an external subtitle file, if the item has one. */
        val subtitles: String? = null,
    ) {
        var played = false
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val items = ConcurrentHashMap<String, Item>()
    /** Sessions/Playing* bodies as received, with their path under "_path". */
    val reports = CopyOnWriteArrayList<JSONObject>()
    /** Range headers of stream requests, in order. */
    val rangeRequests = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun add(item: Item): Item = item.also { items[it.id] = it }

    private var host: EmbyStub? = null

    /**
     * Serves the playback calls the general Emby stand-in does not know (it has already checked the
     * token): its movies and episodes get generated media, 30 s of tone as WAV.
     */
    fun serve(emby: EmbyStub): EmbyPlaybackStub = apply {
        host = emby
        emby.fallback = { exchange -> runCatching { handle(exchange) }.onFailure { exchange.close() } }
    }

    private fun item(id: String): Item? = items[id] ?: host?.items?.get(id)
        ?.takeIf { it.type in setOf("Movie", "Episode", "Video") }
        ?.let { add(Item(it.id, it.name, it.type, "wav", wavTone(30), 30_000L)) }

    fun start(): EmbyPlaybackStub = apply {
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/emby").trimStart('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val token = exchange.requestHeaders.getFirst("X-Emby-Token") ?: query["api_key"]
        if (host == null && token != accessToken) return send(exchange, 401, JSONObject().put("Message", "Access token is invalid or expired."))
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val parts = path.split('/')
        when {
            parts.size == 3 && parts[0] == "Items" && parts[2] == "PlaybackInfo" -> playbackInfo(exchange, parts[1], query)
            parts.size == 3 && parts[0] == "Videos" && parts[2].startsWith("stream") -> stream(exchange, parts[1])
            parts.size == 6 && parts[0] == "Videos" && parts[3] == "Subtitles" -> item(parts[1])?.subtitles
                ?.let { serveRange(exchange, it.toByteArray(), "application/x-subrip") } ?: send(exchange, 404, JSONObject().put("Message", "No subtitle"))
            parts.size == 4 && parts[0] == "Users" && parts[2] == "Items" -> itemJson(exchange, parts[3])
            parts.size == 3 && parts[0] == "Users" && parts[2] == "Items" -> itemList(exchange, query)
            path.startsWith("Sessions/Playing") && exchange.requestMethod == "POST" -> {
                reports += runCatching { JSONObject(body) }.getOrDefault(JSONObject()).put("_path", path)
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            parts.size == 4 && parts[0] == "Users" && parts[2] == "PlayedItems" -> {
                val item = items[parts[3]] ?: return send(exchange, 404, JSONObject().put("Message", "Item not found"))
                item.played = exchange.requestMethod == "POST"
                send(exchange, 200, JSONObject().put("Played", item.played))
            }
            else -> send(exchange, 404, JSONObject().put("Message", "Not found: $path"))
        }
    }

    private fun mediaSource(item: Item, directPlay: Boolean) = JSONObject()
        .put("Id", "ms-${item.id}")
        // The client reads the source id under a key it leaves blank, so the id is given there too.
        .put("", "ms-${item.id}")
        .put("Name", item.name)
        .put("Container", item.container)
        .put("Path", "/media/${item.id}.${item.container}")
        .put("Bitrate", item.bitrate)
        .put("SupportsDirectPlay", directPlay)
        .put("SupportsDirectStream", true)
        .put("DirectStreamUrl", "/Videos/${item.id}/stream.${item.container}?Static=true&MediaSourceId=ms-${item.id}")
        .put("MediaStreams", JSONArray().put(
            JSONObject().put("Index", 0).put("Type", "Audio").put("Codec", "pcm_s16le").put("Channels", 1)
                .put("Language", "chi").put("DisplayTitle", "Chinese PCM").put("IsDefault", true)
        ).apply {
            if (item.subtitles != null) put(JSONObject().put("Index", 1).put("Type", "Subtitle").put("Codec", "srt").put("IsExternal", true)
                .put("DisplayTitle", "SRT").put("DeliveryUrl", "/Videos/${item.id}/ms-${item.id}/Subtitles/1/Stream.srt"))
        })

    private fun playbackInfo(exchange: HttpExchange, id: String, query: Map<String, String>) {
        val item = item(id) ?: return send(exchange, 404, JSONObject().put("Message", "Item not found"))
        if (host == null && query["UserId"] != userId) return send(exchange, 400, JSONObject().put("Message", "UserId is required"))
        val directPlay = query["EnableDirectPlay"] != "false"
        send(exchange, 200, JSONObject()
            .put("PlaySessionId", UUID.randomUUID().toString().replace("-", ""))
            .put("MediaSources", JSONArray().put(mediaSource(item, directPlay))))
    }

    private fun itemJson(exchange: HttpExchange, id: String) {
        val item = items[id] ?: return send(exchange, 404, JSONObject().put("Message", "Item not found"))
        val chapters = JSONArray()
        item.chapters.forEach { (type, name, startMs) ->
            chapters.put(JSONObject().put("MarkerType", type).put("Name", name).put("StartPositionTicks", startMs * 10_000L))
        }
        send(exchange, 200, itemBase(item).put("Chapters", chapters))
    }

    private fun itemBase(item: Item) = JSONObject().put("Id", item.id).put("Name", item.name).put("Type", item.type)
        .put("RunTimeTicks", item.runtimeMs * 10_000L).put("Container", item.container)
        .put("SeriesId", item.seriesId).put("IndexNumber", item.indexNumber).put("ParentIndexNumber", item.parentIndexNumber)
        .put("UserData", JSONObject().put("Played", item.played))

    /** Users/{uid}/Items: the items matching Ids, SearchTerm, IncludeItemTypes and ParentId (series). */
    private fun itemList(exchange: HttpExchange, query: Map<String, String>) {
        val ids = query["Ids"]?.split(',')?.toSet()
        val types = query["IncludeItemTypes"]?.split(',')?.toSet()
        val matches = items.values.filter { item ->
            (ids == null || item.id in ids) &&
                (types == null || item.type in types) &&
                (query["SearchTerm"] == null || item.name.contains(query["SearchTerm"]!!, ignoreCase = true)) &&
                (query["ParentId"] == null || item.seriesId == query["ParentId"])
        }.sortedBy { it.id }
        val start = query["StartIndex"]?.toIntOrNull() ?: 0
        val page = matches.drop(start).take(query["Limit"]?.toIntOrNull() ?: matches.size)
        send(exchange, 200, JSONObject().put("Items", JSONArray(page.map(::itemBase))).put("TotalRecordCount", matches.size))
    }

    private fun stream(exchange: HttpExchange, id: String) {
        val item = item(id) ?: return send(exchange, 404, JSONObject().put("Message", "Item not found"))
        serveRange(exchange, item.media, if (item.container == "wav") "audio/wav" else "video/${item.container}") { rangeRequests += it }
    }

    companion object {
        fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
            val bytes = json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        /** Serves bytes with Range support (206 and Content-Range), as media servers do. */
        fun serveRange(exchange: HttpExchange, bytes: ByteArray, contentType: String, onRange: (String) -> Unit = {}) {
            val range = exchange.requestHeaders.getFirst("Range")
            onRange(range ?: "")
            exchange.responseHeaders.add("Content-Type", contentType)
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            val head = exchange.requestMethod == "HEAD"
            if (range == null || !range.startsWith("bytes=")) {
                exchange.sendResponseHeaders(200, if (head) -1 else bytes.size.toLong())
                if (!head) exchange.responseBody.use { it.write(bytes) } else exchange.close()
                return
            }
            val start = range.removePrefix("bytes=").substringBefore('-').toLongOrNull() ?: 0L
            val end = (range.substringAfter('-').toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
            if (start >= bytes.size) {
                exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
                exchange.sendResponseHeaders(416, -1)
                exchange.close()
                return
            }
            exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
            val length = end - start + 1
            exchange.sendResponseHeaders(206, if (head) -1 else length)
            if (!head) exchange.responseBody.use { it.write(bytes, start.toInt(), length.toInt()) } else exchange.close()
        }

        /** A mono 16-bit PCM WAV file of a sine tone. */
        fun wavTone(seconds: Int, sampleRate: Int = 8_000, frequency: Double = 440.0): ByteArray {
            val samples = seconds * sampleRate
            val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) data.putShort((sin(2 * PI * frequency * i / sampleRate) * 8_000).toInt().toShort())
            val out = ByteArrayOutputStream()
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate)
                .putInt(sampleRate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            out.write(header.array())
            out.write(data.array())
            return out.toByteArray()
        }
    }
}
