/*
 * Builds a short version label for an Emby media item by joining up to six parts: medium,
 * resolution, audio, dynamic range, frame rate and a "Pure" tag. Each part is read from video and
 * audio stream metadata first, then from the lowercased library name, path and source name as a
 * fallback. audioLabel and the token word matcher feed mediaVersionLabel. sourceVersionLabel
 * chooses between a computed label and a caller-supplied one, depending on whether the streams
 * carry real video dimensions.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import java.math.BigDecimal
import java.math.RoundingMode

internal fun mediaVersionLabel(
    item: EmbyMediaItem,
    sourceName: String = "",
    streams: List<EmbyMediaStreamInfo> = item.mediaStreams
): String {
    // With no source name and a non-blank catalog label, the catalog label wins unless some Video
    // stream reports a nonzero width or height; a Video stream at 0x0 does not count.
    if (sourceName.isBlank() && item.catalogLabel.isNotBlank()) {
        val hasRealVideoStream = streams.any {
            it.type.equals("Video", true) && (it.width > 0 || it.height > 0)
        }
        if (!hasRealVideoStream) return item.catalogLabel
    }

    // This lowercased text is what the fallback regexes search, and token relies on lowercase
    // because its word boundaries only exclude [a-z0-9].
    val source = "${item.versionLibraryName} ${item.path} $sourceName".lowercase()
    val video = streams.firstOrNull { it.type.equals("Video", true) }
    val audio = streams.filter { it.type.equals("Audio", true) }.let { items ->
        items.firstOrNull { it.isDefault } ?: items.firstOrNull()
    }

    // The first matching branch wins, so a path such as "movie.remux.bluray" yields REMUX rather
    // than BluRay.
    val medium = when {
        token(source, "remux") -> "REMUX"
        item.videoType.equals("Bluray", true) ||
                item.container.equals("iso", true) ||
                Regex("""(?i)\.iso(?:$|[?#\s])|bdmv|原盘|bd[ ._-]*iso""").containsMatchIn(source) -> "原盘"
        Regex("""(?i)(?:^|[^a-z])web(?:[ ._-]?(?:dl|rip))?(?:[^a-z]|$)""").containsMatchIn(source) -> "Web"
        token(source, "bluray|blu[ ._-]ray|bdrip|brrip") -> "BluRay"
        token(source, "hdtv") -> "HDTV"
        else -> ""
    }

    // Width falls back to item.videoWidth when the stream width is missing or 0, but height has no
    // item fallback and becomes 0.
    val width = video?.width?.takeIf { it > 0 } ?: item.videoWidth
    val height = video?.height ?: 0
    // Measured sizes are checked before name tokens, so a 3840x1600 stream is 4K by width, and any
    // positive width below 1280 with height below 720 is SD even if the name says 1080p.
    val resolution = when {
        width >= 7600 || height >= 4320 -> "8K"
        width >= 3800 || height >= 2160 -> "4K"
        width >= 1920 || height >= 1080 -> "1080p"
        width >= 1280 || height >= 720 -> "720p"
        width > 0 -> "SD"
        token(source, "8k|4320p") -> "8K"
        item.has4k || token(source, "4k|2160p|uhd") -> "4K"
        token(source, "1080p?") -> "1080p"
        token(source, "720p?") -> "720p"
        else -> ""
    }

    val videoDescription = buildString {
        append(video?.let { "${it.videoRangeType} ${it.videoRange} ${it.profile} ${it.codec}" } ?: item.videoRange)
        // Source text is added only when the stream gives no range type, no range and no DV
        // profile, so name tags like "dv" or "hdr" are consulted only then.
        if (video == null || (video.videoRangeType.isBlank() && video.videoRange.isBlank() && video.dvProfile <= 0)) {
            append(' ')
            append(source)
        }
    }.lowercase()
    val hasDolbyVision = (video?.dvProfile ?: 0) > 0 ||
            token(videoDescription, "dv|dovi|dvhe|dvh1") ||
            videoDescription.contains("dolbyvision") ||
            videoDescription.contains("dolby vision") ||
            videoDescription.contains("doviwith")
    // A DV profile of 7 or compatibility id 1 also counts as HDR10, so such a stream ends up
    // labelled "HDR DV".
    val hasHdr10 = videoDescription.contains("hdr") ||
            video?.dvProfile == 7 ||
            video?.dvCompatibilityId == 1
    val dynamicRange = when {
        hasDolbyVision && hasHdr10 -> "HDR DV"
        hasDolbyVision -> "DV"
        // && binds tighter than ||, so item.hasHdr counts only when there is no video stream; PQ
        // or HLG transfer also gives HDR.
        hasHdr10 || item.hasHdr && video == null ||
                video?.colorTransfer.equals("smpte2084", true) ||
                video?.colorTransfer.equals("arib-std-b67", true) -> "HDR"
        token(videoDescription, "sdr") || video?.colorTransfer.equals("bt709", true) -> "SDR"
        else -> ""
    }

    // The stream rate is used when finite and positive; otherwise a 2–3 digit number before "fps"
    // in the source, e.g. "23.976fps", is parsed.
    val frameRate = video?.frameRate?.takeIf { it.isFinite() && it > 0f }?.toDouble()
        ?: Regex("""(?i)(?<![0-9])([0-9]{2,3}(?:\.[0-9]+)?)\s*fps""")
            .find(source)
            ?.groupValues
            ?.get(1)
            ?.toDoubleOrNull()
    // Rates above 240 are dropped; 23.976023 rounds to 23.976 and gives "23.976fps", while 25.0
    // becomes 25.000, is stripped to "25" and gives "25fps".
    val fps = frameRate?.takeIf { it > 0.0 && it <= 240.0 }?.let {
        BigDecimal.valueOf(it)
            .setScale(3, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString() + "fps"
    }.orEmpty()

    // Only the final file name is checked, after dropping query and fragment and normalising
    // backslashes, so a folder named "pure" is ignored.
    val policySource = item.path.ifBlank { sourceName }
        .substringBefore('?')
        .substringBefore('#')
        .replace('\\', '/')
        .substringAfterLast('/')
    val policy = if (policySource.contains("pure", true)) "Pure" else ""

    // Blank parts are dropped; if every part is blank, the placeholder text is returned.
    return listOf(medium, resolution, audioLabel(audio, item.audioCodecs), dynamicRange, fps, policy)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "版本信息待获取" }
}

// Matches the pattern only as a whole word (not surrounded by letters or digits).
private fun token(text: String, pattern: String): Boolean =
    Regex("(?:^|[^a-z0-9])(?:$pattern)(?:[^a-z0-9]|$)").containsMatchIn(text)

/**
 * The codec comes from the chosen audio stream, else from the item's first codec; with no codec
 * the whole label is "", so a layout or Atmos never appears alone.
 */
private fun audioLabel(audio: EmbyMediaStreamInfo?, codecs: List<String>): String {
    val raw = audio?.codec?.ifBlank { null } ?: codecs.firstOrNull().orEmpty()
    val lower = raw.lowercase()
    val description = "${audio?.profile.orEmpty()} ${audio?.displayTitle.orEmpty()} ${audio?.title.orEmpty()}"
        .lowercase()
    // Hyphens and underscores are removed before matching, so "dts-hd_ma" matches "dtshdma";
    // unknown codecs are uppercased as they are.
    val codec = when (lower.replace("-", "").replace("_", "")) {
        "" -> ""
        "dd" -> "DD"
        "truehd", "mlp" -> "TrueHD"
        "ec3", "eac3", "ddp" -> "DDP"
        "ac3" -> "DD"
        "dts", "dca", "dtshd", "dtshdma" ->
            when {
                token(description, "ma")
                        || description.contains("master audio")
                        || lower.contains("ma") -> "DTS-HD MA"
                description.contains("hra") || description.contains("high resolution") -> "DTS-HD HRA"
                lower.contains("hd") -> "DTS-HD"
                else -> "DTS"
            }
        "aac" -> "AAC"
        "flac" -> "FLAC"
        "opus" -> "Opus"
        "mp3" -> "MP3"
        else -> if (lower.startsWith("pcm")) "PCM" else lower.uppercase()
    }.ifBlank { return "" }

    // Channel counts 1, 2, 6 and 8 are mapped; others use channelLayout only if it reads like
    // "5.1". Codec and layout are joined with no space, e.g. "TrueHD7.1 Atmos".
    val layout = when (audio?.channels) {
        1 -> "1.0"
        2 -> "2.0"
        6 -> "5.1"
        8 -> "7.1"
        else -> audio?.channelLayout
            ?.takeIf { Regex("""[0-9]+\.[0-9]+""").matches(it) }
            .orEmpty()
    }
    val atmos = if (description.contains("atmos")) " Atmos" else ""
    return "$codec$layout$atmos"
}

/**
 * Streams with real video dimensions give a computed label; otherwise a non-blank supplied label
 * is used; otherwise the label is computed from the given streams, or from the item's own streams
 * if none are given.
 */
internal fun sourceVersionLabel(
    item: EmbyMediaItem,
    supplied: String,
    sourceName: String = "",
    streams: List<EmbyMediaStreamInfo>
): String {
    val resolvedStreams = streams.any { it.type.equals("Video", true) && (it.width > 0 || it.height > 0) }
    return when {
        resolvedStreams -> mediaVersionLabel(item, sourceName, streams)
        supplied.isNotBlank() -> supplied
        else -> mediaVersionLabel(item, sourceName, streams.ifEmpty { item.mediaStreams })
    }
}
