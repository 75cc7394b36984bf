/*
 * The init block starts an accept loop on the worker pool, and each accepted socket is served once
 * on its own worker and then closed. register maps a random ID to the upstream URL, MIME type and
 * length. serve finds the stream by the last path segment, opens a cache-backed data source at the
 * requested byte range, writes the response headers, then copies the bytes. close stops accepting,
 * interrupts the workers and forgets every registered stream.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * A loopback HTTP server that serves registered streams through the playback cache, answering
 * Range requests, so the player reads cached bytes locally and only missing bytes go upstream.
 */
@OptIn(UnstableApi::class)
class EmbyLocalPlaybackGateway(context: Context, private val cacheSizeMb: Int) {
    /**
     * length is -1 when the size is not known.
     */
    private data class Stream(val url: String, val mimeType: String, val length: Long)

    private val appContext = context.applicationContext
    private val streams = ConcurrentHashMap<String, Stream>()
    /**
     * Port 0 lets the system pick a free port. The backlog is 16 and only loopback connections can
     * reach it.
     */
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    /**
     * One thread runs the accept loop; each connection takes another.
     */
    private val workers = Executors.newCachedThreadPool()

    init {
        workers.execute {
            while (!server.isClosed) {
                // accept throws once the socket is closed, which turns into null and ends the
                // loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // Errors in one connection are swallowed, and use closes the socket after the
                // response.
                workers.execute { runCatching { socket.use(::serve) } }
            }
        }
    }

    /** The local URL that plays the upstream URL; length is -1 when unknown. */
    fun register(upstreamUrl: String, mimeType: String, length: Long): String {
        // The ID is 32 hex characters and becomes the URL's last path segment.
        val id = UUID.randomUUID().toString().replace("-", "")
        streams[id] = Stream(upstreamUrl, mimeType, length)
        return "http://127.0.0.1:${server.localPort}/stream/$id"
    }

    fun close() {
        runCatching { server.close() }
        workers.shutdownNow()
        streams.clear()
    }

    private fun serve(socket: Socket) {
        // ISO-8859-1 maps each byte to one character, which suits HTTP header lines.
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
        val requestLine = reader.readLine() ?: return
        // Reads headers up to the blank line. Names are lowercased, and a repeated header keeps
        // its last value.
        val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val method = requestLine.substringBefore(' ')
        val stream = streams[requestLine.split(' ').getOrNull(1).orEmpty().substringAfterLast('/')]
        val out = socket.getOutputStream()
        if (stream == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        // For "bytes=100-199", start is 100, end is 199 and requested is 100. For "bytes=100-",
        // end is null and the read stays open-ended.
        val range = headers["range"]?.removePrefix("bytes=")
        val start = range?.substringBefore('-')?.toLongOrNull() ?: 0L
        val end = range?.substringAfter('-', "")?.toLongOrNull()
        val requested = if (end != null) end - start + 1 else C.LENGTH_UNSET.toLong()
        val source = EmbyPlaybackCache.dataSourceFactory(appContext, cacheSizeMb).createDataSource()
        val spec = DataSpec.Builder()
            .setUri(Uri.parse(stream.url))
            .setKey(cacheKeyForUrl(stream.url))
            .setPosition(start)
            .setLength(requested)
            .build()
        try {
            val opened = source.open(spec)
            // The total size comes first from the registered length, then from the cache. An
            // open-ended read that started at 1000 and opened 9000 bytes gives 10000.
            val total = stream.length.takeIf { it > 0L }
                ?: EmbyPlaybackCache.cachedContentLength(stream.url).takeIf { it > 0L }
                ?: if (end == null && opened != C.LENGTH_UNSET.toLong()) start + opened else -1L
            val length = if (opened != C.LENGTH_UNSET.toLong()) opened else if (total > 0L) total - start else -1L
            // Any Range header gets 206, even an open-ended one.
            val status = if (range != null) "206 Partial Content" else "200 OK"
            val head = StringBuilder("HTTP/1.1 $status\r\nContent-Type: ${stream.mimeType}\r\nAccept-Ranges: bytes\r\nConnection: close\r\n")
            if (length >= 0L) head.append("Content-Length: $length\r\n")
            // With start 100 and length 100, this writes "bytes 100-199/total", or "*" when the
            // total is unknown.
            if (range != null && length >= 0L) head.append("Content-Range: bytes $start-${start + length - 1}/${if (total > 0L) total else "*"}\r\n")
            out.write(head.append("\r\n").toString().toByteArray())
            // HEAD gets the headers only; finally still closes the source.
            if (method == "HEAD") return
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = source.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                out.write(buffer, 0, read)
            }
            out.flush()
        } finally {
            runCatching { source.close() }
        }
    }
}
