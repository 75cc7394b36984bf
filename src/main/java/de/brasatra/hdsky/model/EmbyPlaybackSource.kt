/*
 * Holds one playback source: its stream URL, session and media-source identifiers, play method,
 * stream details, markers, variants and timing fields. The computed properties sort the stream
 * list by type name, ignoring case, and resolution builds on the video stream lookup.
 */
package de.brasatra.hdsky.model

/**
 * Only url, playSessionId, mediaSourceId and method have no default; the rest start empty, zero,
 * false, null or FAST_TITLE.
 */
data class EmbyPlaybackSource(
    val url: String,
    val playSessionId: String,
    val mediaSourceId: String,
    val liveStreamId: String = "",
    val method: EmbyPlayMethod,
    val container: String = "",
    val sourceBitrate: Int = 0,
    val transcodingReasons: List<String> = emptyList(),
    val streams: List<EmbyMediaStreamInfo> = emptyList(),
    val markers: List<EmbyPlaybackMarker> = emptyList(),
    val variants: List<EmbyPlaybackVariant> = emptyList(),
    val selectedVariantName: String = "",
    val routeLatencyMs: Long = 0L,
    val originUrl: String = "",
    val recoveryStep: Int = 0,
    val playbackRequestedAtElapsedMs: Long = 0L,
    val sourcePreparationMs: Long = 0L,
    val discIndex: EmbyDiscIndex? = null,
    val discIndexFallbackAttempted: Boolean = false,
    val discPlaybackMode: EmbyDiscPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE,
    val routeOrigin: String = "",
    val firstFrameMs: Long? = null,
    val startupReported: Boolean = false
) {
    /** Height label of the video stream, e.g. "2160p"; null without a sized video stream. */
    val resolution: String?
        get() = videoStream?.takeIf { it.height > 0 }?.let { "${it.height}p" }

    /**
     * Takes the first stream typed "Video" in any case, so later video streams are skipped; null
     * when there is none, which also makes resolution null.
     */
    val videoStream: EmbyMediaStreamInfo?
        get() = streams.firstOrNull { it.type.equals("Video", ignoreCase = true) }

    /**
     * Keeps the order of streams and gives an empty list when no audio stream exists.
     */
    val audioStreams: List<EmbyMediaStreamInfo>
        get() = streams.filter { it.type.equals("Audio", ignoreCase = true) }

    /**
     * Streams whose type is not Video, Audio or Subtitle appear in none of these three properties.
     */
    val subtitleStreams: List<EmbyMediaStreamInfo>
        get() = streams.filter { it.type.equals("Subtitle", ignoreCase = true) }
}
