/*
 * Ranks playback variants by probing the device's decoders against each variant's first video
 * stream. Decoder answers are memoised in a process-wide map keyed by mime type, width, height and
 * frame rate. A variant the device does not declare support for loses 1000 compatibility points.
 * The list is then sorted by compatibilityScore, highest first.
 */
package de.brasatra.hdsky.data

import android.media.MediaCodecList
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import java.util.concurrent.ConcurrentHashMap

object PlaybackFormatProbe {
    private val cache = ConcurrentHashMap<String, Boolean>()

    fun rank(values: List<EmbyPlaybackVariant>): List<EmbyPlaybackVariant> =
        values.map { variant ->
            val video = variant.streams.firstOrNull { it.type.equals("Video", true) }
            // A Dolby Vision mime type is probed as video/hevc, and a blank mime makes the next
            // line skip probing.
            val mime = videoMimeType(video?.codec.orEmpty()).takeUnless { it == "video/dolby-vision" } ?: "video/hevc"
            if (video == null || video.width <= 0 || video.height <= 0 || mime.isBlank()) return@map variant
            val key = "$mime|${video.width}|${video.height}|${video.frameRate}"
            val supported = cache.getOrPut(key) {
                runCatching {
                    MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { codec ->
                        !codec.isEncoder && codec.supportedTypes.any { it.equals(mime, true) }
                    }.any { codec ->
                        val capability = codec.getCapabilitiesForType(mime).videoCapabilities ?: return@any false
                        if (video.frameRate > 0f) {
                            capability.areSizeAndRateSupported(video.width, video.height, video.frameRate.toDouble())
                        } else {
                            capability.isSizeSupported(video.width, video.height)
                        }
                    }
                }.getOrElse { return@map variant }.also {
                    // Once the map holds more than 256 entries, it is emptied entirely before the
                    // new answer is stored.
                    if (cache.size > 256) cache.clear()
                    cache[key] = it
                }
            }
            if (!supported) variant.copy(
                compatibilityScore = variant.compatibilityScore - 1_000,
                compatibilityNote = "设备未声明支持此分辨率/帧率，建议选择兼容资源",
            ) else variant
        }.sortedByDescending { it.compatibilityScore }
}
