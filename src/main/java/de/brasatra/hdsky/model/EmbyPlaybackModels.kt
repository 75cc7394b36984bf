package de.brasatra.hdsky.model

/** How a stream reaches the player; wireName is sent to Emby as PlayMethod. */
enum class EmbyPlayMethod(val wireName: String) {
    DIRECT_PLAY("DirectPlay"),
    DIRECT_STREAM("DirectStream"),
}

/** Player events; wireName is Emby's EventName on progress reports. */
enum class EmbyPlaybackEventName(val wireName: String) {
    START("Start"),
    STOP("Stop"),
    TIME_UPDATE("TimeUpdate"),
    PAUSE("Pause"),
    SEEK("TimeUpdate"),
    RATE_CHANGE("PlaybackRateChange"),
    AUDIO_TRACK_CHANGE("AudioTrackChange"),
    SUBTITLE_TRACK_CHANGE("SubtitleTrackChange"),
    VERSION_READY("TimeUpdate"),
    /** The player closed; reported as a stop. */
    CLOSE("Stop"),
}

data class EmbyPlaybackEvent(
    val item: EmbyMediaItem,
    val source: EmbyPlaybackSource,
    val name: EmbyPlaybackEventName,
    val positionMs: Long,
    val durationMs: Long,
    val isPaused: Boolean = false,
    val playbackRate: Float = 1f,
    val audioStreamIndex: Int = -1,
    val subtitleStreamIndex: Int = -1,
)

/** A player error, with the Media3 error code name. */
data class EmbyPlaybackFailure(
    val item: EmbyMediaItem,
    val source: EmbyPlaybackSource,
    val positionMs: Long,
    val durationMs: Long,
    val exceptionName: String,
) {
    val reason: String get() = exceptionName
}

/** A chapter marker (intro, credits, ...) from Emby's Chapters. */
data class EmbyPlaybackMarker(
    val type: String,
    val startMs: Long,
    val name: String = "",
    val imageUrl: String = "",
)

enum class EmbyDiscPlaybackMode { FAST_TITLE }

data class EmbyDiscTrack(
    val kind: String,
    val pid: Int,
    val streamType: Int = 0,
    val codec: String = "",
    val language: String = "",
    val channels: Int = 0,
    val sampleRate: Int = 0,
    val default: Boolean = false,
    val forced: Boolean = false,
)

/** Per-item remembered audio / subtitle choice and rate. */
data class EmbyContentPlaybackPreference(
    val preferredAudio: String = "",
    val preferredSubtitle: String = "",
    val playbackRate: Float = 1f,
)

data class EmbySilverDropClaimRequest(
    val dropId: String,
    val watchSessionId: String,
    val dropIndex: Int,
    val itemId: String,
)
