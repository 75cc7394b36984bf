/*
 * The transport state, the URI and the play position change only inside the instance's monitor.
 * The position is kept as an offset plus the time play last began, so positionMs() adds the
 * elapsed wall time only while PLAYING and caps it at the duration. The SSDP loop runs on a daemon
 * thread until close() shuts the UDP socket and receive fails.
 */
package de.brasatra.hdsky.stubs

// Stand-in for a DLNA/UPnP media renderer (a TV or box on the LAN, a device that can't be had here):
// on 127.0.0.1 it answers SSDP M-SEARCH for AVTransport on a UDP port (point ServerSettings.ssdpAddress,
// property hdsky.ssdp.address, at "127.0.0.1:<ssdpPort>"), serves its device description, and keeps an
// AVTransport state machine over SOAP: SetAVTransportURI, Play, Pause, Stop, Seek (REL_TIME),
// GetPositionInfo, GetTransportInfo. While PLAYING the position advances with the wall clock.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class DlnaRendererStub(
    val friendlyName: String = "Living Room TV",
    private val durationMs: Long = 60_000L,
) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val udp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    /** SOAP actions in the order received. */
    val actions = CopyOnWriteArrayList<String>()
    @Volatile var currentUri: String = ""
    @Volatile var state: String = "NO_MEDIA_PRESENT"
    private var positionMs = 0L
    private var playingSince = 0L

    val ssdpAddress: String get() = "127.0.0.1:${udp.localPort}"
    private val base: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): DlnaRendererStub = apply {
        http.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { exchange.close() } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        thread(isDaemon = true, name = "dlna-ssdp") {
            val buffer = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { udp.receive(packet) }.getOrNull() ?: break
                val request = String(packet.data, 0, packet.length)
                // Only searches that name AVTransport get an answer here, while a UPnP device also
                // answers ssdp:all searches.
                if (!request.startsWith("M-SEARCH") || !request.contains("AVTransport")) continue
                val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n" +
                    "USN: uuid:stub-renderer::urn:schemas-upnp-org:service:AVTransport:1\r\nLOCATION: $base/description.xml\r\n\r\n"
                runCatching { udp.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress)) }
            }
        }
    }

    override fun close() {
        udp.close()
        http.stop(0)
    }

    @Synchronized
    fun positionMs(): Long = if (state == "PLAYING") (positionMs + System.currentTimeMillis() - playingSince).coerceAtMost(durationMs) else positionMs

    private fun hms(ms: Long): String {
        val s = ms / 1000
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path == "/description.xml") {
            return send(exchange, 200, """<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><device>
                <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>$friendlyName</friendlyName>
                <manufacturer>Stub</manufacturer><modelName>Renderer 1</modelName><serviceList><service>
                <serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
                <controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>""")
        }
        val action = exchange.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        fun arg(name: String) = Regex("<$name>([^<]*)</$name>").find(body)?.groupValues?.get(1).orEmpty()
        actions += action
        val out = synchronized(this) {
            when (action) {
                "SetAVTransportURI" -> {
                    currentUri = arg("CurrentURI").replace("&amp;", "&")
                    state = "STOPPED"; positionMs = 0L; ""
                }
                "Play" -> {
                    if (currentUri.isBlank()) return send(exchange, 500, fault(701))
                    if (state != "PLAYING") { playingSince = System.currentTimeMillis(); state = "PLAYING" }; ""
                }
                "Pause" -> { positionMs = positionMs(); state = "PAUSED_PLAYBACK"; "" }
                "Stop" -> { positionMs = 0L; state = "STOPPED"; "" }
                "Seek" -> {
                    // A target with fractional seconds such as 00:01:02.5 fails to parse here and
                    // seeks to 0, though the AVTransport REL_TIME format allows fractions; the
                    // Unit argument is not read.
                    val parts = arg("Target").split(':').mapNotNull { it.toLongOrNull() }
                    positionMs = if (parts.size == 3) (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000 else 0L
                    playingSince = System.currentTimeMillis(); ""
                }
                "GetPositionInfo" -> "<Track>1</Track><TrackDuration>${hms(durationMs)}</TrackDuration><TrackURI>$currentUri</TrackURI>" +
                    "<RelTime>${hms(positionMs())}</RelTime><AbsTime>${hms(positionMs())}</AbsTime>"
                "GetTransportInfo" -> "<CurrentTransportState>$state</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                else -> return send(exchange, 500, fault(401))
            }
        }
        send(exchange, 200, """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>""" +
            """<u:${action}Response xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">$out</u:${action}Response></s:Body></s:Envelope>""")
    }

    private fun fault(code: Int) = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><s:Fault>""" +
        "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError><errorCode>$code</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>"

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
