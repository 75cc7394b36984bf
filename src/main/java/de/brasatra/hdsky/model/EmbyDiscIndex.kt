/*
 * Describes one disc playlist with its duration, chapter and angle counts, stream location, tracks
 * and native seek points; only the playlist is required.
 */
package de.brasatra.hdsky.model

data class EmbyDiscIndex(
    val playlist: Int,
    val titleIndex: Int = 0,
    val durationMs: Long = 0L,
    val chapterCount: Int = 0,
    val angleCount: Int = 0,
    val cached: Boolean = false,
    val streamUrl: String = "",
    val streamBytes: Long = 0L,
    val tracks: List<EmbyDiscTrack> = emptyList(),
    val nativeCacheSafe: Boolean = false,
    val nativeSeekPoints: LongArray = longArrayOf(),
)
