package de.brasatra.hdsky.stubs

// Stand-in for a Google Cast receiver device (a TV or Chromecast, which can't be had here), for Robolectric
// tests only: shadows of CastContext, SessionManager, (Cast)Session, CastDevice and RemoteMediaClient with only
// the members the app calls. List the six Shadow* classes below in @Config(shadows = [...]). pickDevice() starts a session
// as the media route picker would; the receiver records the loaded URL, start position, play/pause, seeks and
// stop, advances its position while playing and reports progress to the app's listeners on the main looper.

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow

object GoogleCastStandIn {
    var friendlyName = "Living Room Cast"
    /** How long the loaded stream is, as the receiver reads it from the media. */
    var mediaDurationMs = 0L
    @Volatile var loadedUrl: String? = null
    @Volatile var startPositionMs = 0L
    @Volatile var positionMs = 0L
    @Volatile var playing = false
    @Volatile var stopped = false
    val seeks = mutableListOf<Long>()

    internal val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    internal val progress = mutableListOf<Pair<RemoteMediaClient.ProgressListener, Long>>()
    internal var session: CastSession? = null
    internal val client: RemoteMediaClient by lazy { Shadow.newInstanceOf(RemoteMediaClient::class.java) }
    internal val manager: SessionManager by lazy { Shadow.newInstanceOf(SessionManager::class.java) }
    private val main get() = Handler(Looper.getMainLooper())

    /** The user picks this receiver in the route picker: the session starts and the listeners hear it. */
    fun pickDevice() {
        val started = Shadow.newInstanceOf(CastSession::class.java)
        session = started
        stopped = false
        listeners.toList().forEach { it.onSessionStarting(started); it.onSessionStarted(started, "cast-session-1") }
    }

    internal fun load(request: MediaLoadRequestData) {
        loadedUrl = request.mediaInfo?.contentId
        startPositionMs = request.currentTime
        positionMs = request.currentTime
        playing = request.autoplay != false
    }

    internal fun addProgress(listener: RemoteMediaClient.ProgressListener, intervalMs: Long) {
        progress += listener to intervalMs
        fun tick() {
            if (session == null || progress.none { it.first === listener }) return
            if (playing) positionMs = (positionMs + intervalMs).coerceAtMost(mediaDurationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
            listener.onProgressUpdated(positionMs, mediaDurationMs)
            main.postDelayed(::tick, intervalMs)
        }
        main.postDelayed(::tick, intervalMs)
    }

    internal fun end(stopCasting: Boolean) {
        val ended = session ?: return
        session = null
        progress.clear()
        if (stopCasting) { stopped = true; playing = false }
        listeners.toList().forEach { it.onSessionEnding(ended); it.onSessionEnded(ended, 0) }
    }

    internal fun reset() {
        listeners.clear(); progress.clear(); seeks.clear(); session = null
        friendlyName = "Living Room Cast"; mediaDurationMs = 0L; loadedUrl = null
        startPositionMs = 0L; positionMs = 0L; playing = false; stopped = false
    }
}

@Implements(CastContext::class)
class ShadowCastContext {
    @Implementation fun getSessionManager(): SessionManager = GoogleCastStandIn.manager

    companion object {
        private val shared: CastContext by lazy { Shadow.newInstanceOf(CastContext::class.java) }
        @JvmStatic @Implementation fun getSharedInstance(context: Context): CastContext = shared
        @JvmStatic @Resetter fun reset() = GoogleCastStandIn.reset()
    }
}

@Implements(SessionManager::class)
class ShadowSessionManager {
    @Suppress("UNCHECKED_CAST")
    @Implementation fun <T : com.google.android.gms.cast.framework.Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        GoogleCastStandIn.listeners += listener as SessionManagerListener<CastSession>
    }
    @Implementation fun <T : com.google.android.gms.cast.framework.Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        GoogleCastStandIn.listeners.removeAll { it === listener }
    }
    @Implementation fun endCurrentSession(stopCasting: Boolean) = GoogleCastStandIn.end(stopCasting)
}

/** Lets a CastSession be made without Play services (its base class must be instrumented too). */
@Implements(com.google.android.gms.cast.framework.Session::class)
class ShadowSession

@Implements(CastSession::class)
class ShadowCastSession {
    @Implementation fun getRemoteMediaClient(): RemoteMediaClient = GoogleCastStandIn.client
    @Implementation fun getCastDevice(): CastDevice = Shadow.newInstanceOf(CastDevice::class.java)
}

@Implements(CastDevice::class)
class ShadowCastDevice {
    @Implementation fun getFriendlyName(): String = GoogleCastStandIn.friendlyName
}

@Implements(RemoteMediaClient::class)
class ShadowRemoteMediaClient {
    @Implementation fun load(request: MediaLoadRequestData): PendingResult<RemoteMediaClient.MediaChannelResult>? = null.also { GoogleCastStandIn.load(request) }
    @Implementation fun play(): PendingResult<RemoteMediaClient.MediaChannelResult>? = null.also { GoogleCastStandIn.playing = true }
    @Implementation fun pause(): PendingResult<RemoteMediaClient.MediaChannelResult>? = null.also { GoogleCastStandIn.playing = false }
    @Implementation fun seek(positionMs: Long): PendingResult<RemoteMediaClient.MediaChannelResult>? = null.also {
        GoogleCastStandIn.seeks += positionMs
        GoogleCastStandIn.positionMs = positionMs
    }
    @Implementation fun isPlaying(): Boolean = GoogleCastStandIn.playing
    @Implementation fun addProgressListener(listener: RemoteMediaClient.ProgressListener, intervalMs: Long): Boolean = true.also { GoogleCastStandIn.addProgress(listener, intervalMs) }
    @Implementation fun removeProgressListener(listener: RemoteMediaClient.ProgressListener) { GoogleCastStandIn.progress.removeAll { it.first === listener } }
}
