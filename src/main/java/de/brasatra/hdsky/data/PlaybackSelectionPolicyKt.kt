/*
 * Reorders playback variants or catalogue items so those fitting the policy come first, keeping
 * every entry and the relative order within each group.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackVariant

fun policyVariants(
    values: List<EmbyPlaybackVariant>,
    policy: PlaybackSelectionPolicy,
    explicit: Boolean,
): List<EmbyPlaybackVariant> {
    if (explicit || policy.mode == "original") return values
    fun suitable(variant: EmbyPlaybackVariant): Boolean {
        val video = variant.streams.firstOrNull { it.type.equals("Video", true) }
        // data-saver caps video at 1920x1080 and counts a missing stream as 0. Other modes need
        // the bitrate within 70% of the estimate (10_000_000 allows 7_000_000), and unknown
        // bitrates pass.
        return when (policy.mode) {
            "data-saver" -> (video?.width ?: 0) <= 1920 && (video?.height ?: 0) <= 1080
            // Keep 30% headroom below the measured bandwidth.
            else -> policy.estimatedBitrate <= 0L || variant.sourceBitrate <= 0 ||
                variant.sourceBitrate <= policy.estimatedBitrate * 7 / 10
        }
    }
    val suitable = values.filter { suitable(it) }
    // When nothing fits, the input order is returned unchanged.
    return if (suitable.isEmpty()) values else suitable + values.filterNot { suitable(it) }
}

fun policyItems(
    values: List<EmbyMediaItem>,
    policy: PlaybackSelectionPolicy,
    explicit: Boolean,
): List<EmbyMediaItem> {
    // Auto mode without a bitrate estimate has nothing to compare against, so the items keep their
    // order.
    if (explicit || policy.mode == "original" || policy.mode == "auto" && policy.estimatedBitrate <= 0L) return values
    fun acceptable(item: EmbyMediaItem): Boolean {
        val video = (item.mediaStreams + item.catalogSources.flatMap { it.streams })
            .firstOrNull { it.type.equals("Video", true) }
        return when (policy.mode) {
            "data-saver" -> !item.has4k && (video?.width ?: item.videoWidth) <= 1920
            else -> {
                // The highest video bitrate across all catalogue sources decides, so a single
                // heavy source pushes the item back.
                val bitrate = item.catalogSources
                    .flatMap { it.streams }
                    .filter { it.type.equals("Video", true) }
                    .maxOfOrNull { it.bitrate } ?: 0
                bitrate <= 0 || bitrate <= policy.estimatedBitrate * 7 / 10
            }
        }
    }
    return values.filter { acceptable(it) } + values.filterNot { acceptable(it) }
}
