package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import java.util.Locale

/** Emby codec name to the MIME type Media3 decoders use; blank when unknown. */
fun videoMimeType(codec: String): String = when (codec.trim().lowercase(Locale.ROOT)) {
    "h264", "avc", "avc1" -> "video/avc"
    "hevc", "h265", "hvc1", "hev1" -> "video/hevc"
    "dvhe", "dvh1", "dolbyvision", "dovi" -> "video/dolby-vision"
    "av1", "av01" -> "video/av01"
    "vp9" -> "video/x-vnd.on2.vp9"
    "vp8" -> "video/x-vnd.on2.vp8"
    "mpeg2video", "mpeg2" -> "video/mpeg2"
    "vc1" -> "video/wvc1"
    else -> ""
}

/**
 * Scores variants against what the device declared: a video codec without a decoder and HDR on a
 * device without HDR output score lower. The order is stable for equal scores.
 */
fun rankPlaybackVariants(
    variants: List<EmbyPlaybackVariant>,
    capabilities: EmbyDevicePlaybackCapabilities,
): List<EmbyPlaybackVariant> = variants.map { variant ->
    val video = variant.streams.firstOrNull { it.type.equals("Video", true) } ?: return@map variant
    var score = variant.compatibilityScore
    val notes = mutableListOf<String>()
    val mime = videoMimeType(video.codec)
    if (mime.isNotBlank() && capabilities.videoDecoders.isNotEmpty()) {
        if (mime in capabilities.videoDecoders) score += 100 else {
            score -= 100
            notes += "设备无 ${video.codec} 解码器"
        }
    }
    val hdr = listOf(video.videoRange, video.videoRangeType, video.colorTransfer)
        .any { value -> listOf("hdr", "dovi", "dolby", "pq", "hlg").any { value.contains(it, true) } }
    if (hdr && capabilities.hdrTypes.isEmpty()) {
        score -= 10
        notes += "设备不支持 HDR 输出"
    }
    variant.copy(
        compatibilityScore = score,
        compatibilityNote = notes.joinToString("，").ifBlank { variant.compatibilityNote }
    )
}.sortedByDescending { it.compatibilityScore }

/** Direct play of the static URL unless recovery asked for direct stream or the server refuses direct play. */
fun selectPlaybackUrl(
    recoveryStep: Int,
    supportsDirectPlay: Boolean,
    directPlayUrl: String,
    directStreamUrl: String?,
): Pair<String, EmbyPlayMethod> =
    if (directStreamUrl != null && (recoveryStep >= 2 || !supportsDirectPlay)) {
        directStreamUrl to EmbyPlayMethod.DIRECT_STREAM
    } else {
        directPlayUrl to EmbyPlayMethod.DIRECT_PLAY
    }

/** The source switched over to one of its variants. */
fun sourceForVariant(source: EmbyPlaybackSource, variant: EmbyPlaybackVariant): EmbyPlaybackSource =
    source.copy(
        url = variant.url,
        originUrl = variant.url,
        playSessionId = variant.playSessionId.ifBlank { source.playSessionId },
        mediaSourceId = variant.mediaSourceId,
        liveStreamId = variant.liveStreamId,
        method = variant.method,
        container = variant.container.ifBlank { source.container },
        sourceBitrate = variant.sourceBitrate,
        streams = variant.streams.ifEmpty { source.streams },
        markers = variant.markers.ifEmpty { source.markers },
        selectedVariantName = variant.name,
    )
