/*
 * Holds one playable Emby stream choice as an immutable value: URL and source IDs, play method,
 * format details, compatibility rating, session data, and an optional switch position and
 * callback.
 */
package de.brasatra.hdsky.model

/**
 * Only url, mediaSourceId and method are required; other fields default to empty, zero, null or
 * false, except switchWasPlaying, which defaults to true. The generated equals and hashCode
 * include the onSwitchPrepared lambda, which is compared by reference.
 */
data class EmbyPlaybackVariant(
    val url: String,
    val mediaSourceId: String,
    val liveStreamId: String = "",
    val method: EmbyPlayMethod,
    val name: String = "",
    val container: String = "",
    val sourceBitrate: Int = 0,
    val streams: List<EmbyMediaStreamInfo> = emptyList(),
    val compatibilityScore: Int = 0,
    val compatibilityNote: String = "",
    val item: EmbyMediaItem? = null,
    val playSessionId: String = "",
    val markers: List<EmbyPlaybackMarker> = emptyList(),
    val switchPositionMs: Long? = null,
    val switchWasPlaying: Boolean = true,
    val onSwitchPrepared: ((Boolean) -> Unit)? = null,
    val deferredMetadata: Boolean = false,
)
