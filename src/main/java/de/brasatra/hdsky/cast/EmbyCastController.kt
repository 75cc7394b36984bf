package de.brasatra.hdsky.cast

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import de.brasatra.hdsky.data.ServerSettings
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element

enum class EmbyCastProtocol(val label: String) { GOOGLE_CAST("Google Cast"), DLNA("DLNA") }

enum class EmbyCastTransport { DIRECT }

/** A UPnP media renderer found on the local network, with its AVTransport control URL. */
data class DlnaDevice(
    val name: String,
    val manufacturer: String = "",
    val modelName: String = "",
    val location: String = "",
    val controlUrl: String = "",
)

data class EmbyCastUiState(
    val connected: Boolean = false,
    val loading: Boolean = false,
    val protocol: EmbyCastProtocol? = null,
    val transport: EmbyCastTransport? = null,
    val deviceName: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val error: String = "",
    val mediaSupported: Boolean = true,
    val mediaSupportMessage: String = "",
    val dlnaDevices: List<DlnaDevice> = emptyList(),
    val dlnaDiscovering: Boolean = false,
    val dlnaMessage: String = "",
    val sdkAvailable: Boolean = false,
    val googleCastMessage: String = "",
)

/** What is cast: the stream URL and its metadata. */
data class EmbyCastMedia(
    val url: String,
    val title: String,
    val mimeType: String,
    val startPositionMs: Long,
    val durationMs: Long,
)

/**
 * Hands the current stream to a Google Cast receiver or a DLNA renderer, then follows and controls
 * the remote playback. Callbacks run on the main thread.
 */
class EmbyCastController(
    private val context: Context,
    private val media: () -> EmbyCastMedia?,
    private val onConnected: (positionMs: Long) -> Unit = {},
    private val onRemoteProgress: (positionMs: Long, durationMs: Long, playing: Boolean) -> Unit = { _, _, _ -> },
    private val onRemoteEnded: () -> Unit = {},
    private val onDisconnected: (positionMs: Long) -> Unit = {},
) {
    private val state: MutableState<EmbyCastUiState> = mutableStateOf(EmbyCastUiState())
    val uiState: State<EmbyCastUiState> get() = state
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val http = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    private var discoveryJob: Job? = null
    private var pollJob: Job? = null
    private var dlnaDevice: DlnaDevice? = null
    private var castContext: CastContext? = null
    private var castSession: CastSession? = null
    private var progressClient: RemoteMediaClient? = null
    private var progressListener: RemoteMediaClient.ProgressListener? = null

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = startGoogleCast(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = startGoogleCast(session)
        override fun onSessionEnded(session: CastSession, error: Int) = remoteStopped()
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            update { copy(loading = false, error = "Google Cast 连接失败 ($error)") }
        }
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    init {
        val current = media()
        val supported = current != null && !current.url.startsWith("hdsky-iso://")
        // The Cast SDK needs its options provider and Play services; without them only DLNA is offered.
        val cast = runCatching { CastContext.getSharedInstance(context.applicationContext) }.getOrNull()
        castContext = cast
        cast?.sessionManager?.addSessionManagerListener(sessionListener, CastSession::class.java)
        update {
            copy(
                mediaSupported = supported,
                mediaSupportMessage = if (supported) "" else "当前片源暂不支持投屏",
                sdkAvailable = cast != null,
                googleCastMessage = if (cast != null) "" else "此设备未提供 Google Cast 服务",
            )
        }
    }

    private fun update(change: EmbyCastUiState.() -> EmbyCastUiState) {
        state.value = state.value.change()
    }

    fun discoverDlnaDevices() {
        if (discoveryJob?.isActive == true) return
        update { copy(dlnaDiscovering = true, dlnaMessage = "") }
        discoveryJob = scope.launch {
            val found = runCatching { withContext(Dispatchers.IO) { searchRenderers() } }
            update {
                copy(
                    dlnaDiscovering = false,
                    dlnaDevices = found.getOrDefault(dlnaDevices),
                    dlnaMessage = when {
                        found.isFailure -> "DLNA 搜索失败：${found.exceptionOrNull()?.message.orEmpty()}"
                        found.getOrNull().isNullOrEmpty() -> "未找到 DLNA 播放设备"
                        else -> ""
                    },
                )
            }
        }
    }

    fun connectDlna(device: DlnaDevice) {
        val current = media() ?: return
        dlnaDevice = device
        update { copy(loading = true, protocol = EmbyCastProtocol.DLNA, transport = EmbyCastTransport.DIRECT, deviceName = device.name, error = "") }
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    soap(device, "SetAVTransportURI", "<CurrentURI>${xmlEscape(current.url)}</CurrentURI><CurrentURIMetaData>${xmlEscape(didl(current))}</CurrentURIMetaData>")
                    soap(device, "Play", "<Speed>1</Speed>")
                    if (current.startPositionMs > 0L) soap(device, "Seek", "<Unit>REL_TIME</Unit><Target>${formatHms(current.startPositionMs)}</Target>")
                }
            }
            if (dlnaDevice != device) return@launch
            if (result.isFailure) {
                dlnaDevice = null
                update { copy(loading = false, connected = false, protocol = null, error = "DLNA 投屏失败：${result.exceptionOrNull()?.message.orEmpty()}") }
                return@launch
            }
            update { copy(loading = false, connected = true, isPlaying = true, positionMs = current.startPositionMs, durationMs = current.durationMs) }
            onConnected(current.startPositionMs)
            pollDlna(device)
        }
    }

    private fun pollDlna(device: DlnaDevice) {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive && dlnaDevice == device) {
                delay(1_000L)
                val info = runCatching {
                    withContext(Dispatchers.IO) {
                        val position = soap(device, "GetPositionInfo", "")
                        val transport = soap(device, "GetTransportInfo", "")
                        Triple(
                            parseHms(tagText(position, "RelTime")),
                            parseHms(tagText(position, "TrackDuration")),
                            tagText(transport, "CurrentTransportState"),
                        )
                    }
                }.getOrNull() ?: continue
                if (dlnaDevice != device) break
                val (position, duration, transportState) = info
                val playing = transportState.equals("PLAYING", true) || transportState.equals("TRANSITIONING", true)
                update { copy(positionMs = position, durationMs = duration.takeIf { it > 0L } ?: durationMs, isPlaying = playing) }
                onRemoteProgress(position, state.value.durationMs, playing)
                if (transportState.equals("STOPPED", true) && state.value.durationMs > 0L &&
                    position >= state.value.durationMs - 2_000L) {
                    onRemoteEnded()
                }
            }
        }
    }

    fun togglePlayback() {
        val playing = state.value.isPlaying
        update { copy(isPlaying = !playing) }
        val device = dlnaDevice
        if (device != null) {
            scope.launch { runCatching { withContext(Dispatchers.IO) { if (playing) soap(device, "Pause", "") else soap(device, "Play", "<Speed>1</Speed>") } } }
        } else castSession?.remoteMediaClient?.let { if (playing) it.pause() else it.play() }
    }

    fun seekTo(positionMs: Long) {
        val target = positionMs.coerceIn(0L, state.value.durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
        update { copy(positionMs = target) }
        val device = dlnaDevice
        if (device != null) {
            scope.launch { runCatching { withContext(Dispatchers.IO) { soap(device, "Seek", "<Unit>REL_TIME</Unit><Target>${formatHms(target)}</Target>") } } }
        } else {
            @Suppress("DEPRECATION")
            castSession?.remoteMediaClient?.seek(target)
        }
    }

    fun disconnect() = stopAndDisconnect(notifyCast = true)

    /** Ends the remote session; with notifyCast the receiver is told to stop as well. */
    fun stopAndDisconnect(notifyCast: Boolean) {
        val device = dlnaDevice
        val wasConnected = state.value.connected
        val position = state.value.positionMs
        dlnaDevice = null
        pollJob?.cancel()
        if (notifyCast && device != null) {
            CoroutineScope(Dispatchers.IO).launch { runCatching { soap(device, "Stop", "") } }
        }
        if (castSession != null) {
            castSession = null
            detachProgress()
            runCatching { castContext?.sessionManager?.endCurrentSession(notifyCast) }
        }
        update { copy(connected = false, loading = false, protocol = null, transport = null, deviceName = "", isPlaying = false) }
        if (wasConnected) onDisconnected(position)
    }

    fun clearError() = update { copy(error = "") }

    fun reportGoogleCastButtonFailure(error: Throwable) {
        update { copy(sdkAvailable = false, googleCastMessage = "Google Cast 按钮不可用：${error.message ?: error.javaClass.simpleName}") }
    }

    fun release() {
        stopAndDisconnect(notifyCast = false)
        castContext?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        scope.cancel()
    }

    private fun startGoogleCast(session: CastSession) {
        val current = media() ?: return
        val client = session.remoteMediaClient ?: return
        castSession = session
        dlnaDevice = null
        update { copy(loading = true, protocol = EmbyCastProtocol.GOOGLE_CAST, transport = EmbyCastTransport.DIRECT, deviceName = session.castDevice?.friendlyName.orEmpty(), error = "") }
        val info = MediaInfo.Builder(current.url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(current.mimeType)
            .build()
        client.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).setCurrentTime(current.startPositionMs).build())
        detachProgress()
        val listener = RemoteMediaClient.ProgressListener { progress, duration ->
            update { copy(loading = false, connected = true, positionMs = progress, durationMs = duration, isPlaying = client.isPlaying) }
            onRemoteProgress(progress, duration, client.isPlaying)
        }
        client.addProgressListener(listener, 1_000L)
        progressClient = client
        progressListener = listener
        onConnected(current.startPositionMs)
    }

    private fun detachProgress() {
        progressListener?.let { progressClient?.removeProgressListener(it) }
        progressListener = null
        progressClient = null
    }

    private fun remoteStopped() {
        if (castSession != null) {
            castSession = null
            detachProgress()
            val position = state.value.positionMs
            update { copy(connected = false, loading = false, protocol = null, isPlaying = false) }
            onDisconnected(position)
        }
    }

    /** SSDP M-SEARCH for AVTransport renderers, then their device descriptions. */
    private fun searchRenderers(): List<DlnaDevice> {
        val target = ServerSettings.ssdpAddress
        val host = target.substringBeforeLast(':')
        val port = target.substringAfterLast(':').toIntOrNull() ?: 1900
        val request = "M-SEARCH * HTTP/1.1\r\nHOST: $host:$port\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
            "ST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n"
        val locations = linkedSetOf<String>()
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            val bytes = request.toByteArray()
            socket.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(host, port)))
            val deadline = System.currentTimeMillis() + 3_000L
            val buffer = ByteArray(4096)
            while (System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    if (locations.isNotEmpty()) break else continue
                }
                String(packet.data, 0, packet.length).lineSequence()
                    .firstOrNull { it.lowercase(Locale.ROOT).startsWith("location:") }
                    ?.substringAfter(':')?.trim()?.let(locations::add)
            }
        }
        return locations.mapNotNull { location -> runCatching { describe(location) }.getOrNull() }
    }

    private fun describe(location: String): DlnaDevice? {
        val body = http.newCall(Request.Builder().url(location).build()).execute().use { it.body?.string().orEmpty() }
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.byteInputStream())
        val device = document.getElementsByTagName("device").item(0) as? Element ?: return null
        fun text(name: String) = device.getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()
        val services = document.getElementsByTagName("service")
        val control = (0 until services.length).map { services.item(it) as Element }
            .firstOrNull { it.getElementsByTagName("serviceType").item(0)?.textContent?.contains("AVTransport") == true }
            ?.getElementsByTagName("controlURL")?.item(0)?.textContent?.trim() ?: return null
        val controlUrl = location.toHttpUrlOrNull()?.resolve(control)?.toString() ?: return null
        return DlnaDevice(text("friendlyName").ifBlank { "DLNA" }, text("manufacturer"), text("modelName"), location, controlUrl)
    }

    private fun soap(device: DlnaDevice, action: String, arguments: String): String {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$AV_TRANSPORT\">" +
            "<InstanceID>0</InstanceID>$arguments</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(device.controlUrl)
            .header("SOAPACTION", "\"$AV_TRANSPORT#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IllegalStateException("$action ${response.code}")
            return body
        }
    }

    private fun didl(media: EmbyCastMedia): String =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${xmlEscape(media.title)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:${media.mimeType}:*\">${xmlEscape(media.url)}</res></item></DIDL-Lite>"

    private companion object {
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

        fun xmlEscape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun tagText(xml: String, tag: String): String =
            Regex("<(?:\\w+:)?$tag>([^<]*)</(?:\\w+:)?$tag>").find(xml)?.groupValues?.get(1)?.trim().orEmpty()

        fun formatHms(ms: Long): String {
            val seconds = ms.coerceAtLeast(0L) / 1_000L
            return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        }

        fun parseHms(value: String): Long {
            val parts = value.substringBefore('.').split(':').mapNotNull { it.toLongOrNull() }
            if (parts.size != 3) return 0L
            return (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1_000L
        }
    }
}

/** A MediaRouteButton that reports a failure of the Cast framework instead of crashing the player. */
class GuardedMediaRouteButton(
    context: Context,
    private val onFailure: (Throwable) -> Unit,
) : MediaRouteButton(context, null as AttributeSet?) {
    override fun performClick(): Boolean = try {
        super.performClick()
    } catch (error: RuntimeException) {
        onFailure(error)
        false
    }
}
