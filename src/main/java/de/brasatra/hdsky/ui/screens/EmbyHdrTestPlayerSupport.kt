/*
 * Builds Media3 media sources for Emby playback and answers the related questions of whether
 * Media3 should try an item and which failures come from decoders or subtitles. Native ISO sources
 * go to nativeIsoMediaSource, and every other source goes through createMedia3Source. Each source
 * gets a ProgressiveMediaSource over either the EmbyPlaybackCache factory or a plain
 * DefaultDataSource, plus a disc-aware extractor factory. Any external subtitle is merged in as
 * its own source. Each extractor factory reports seek-map stats to EmbyMediaSeekMapRegistry, keyed
 * by the stream URL.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import de.brasatra.hdsky.media.EmbyMediaSeekMapRegistry
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoLibrary
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.model.requiresDiscIndex

/**
 * For H.264 and H.265 this keeps only the software-only decoders when at least one exists, and
 * otherwise returns the default list unchanged; other MIME types always get the default list.
 */
@OptIn(UnstableApi::class)
val softwareVideoCodecSelector = MediaCodecSelector { mimeType, secure, tunneling ->
    val all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
    if (mimeType == MimeTypes.VIDEO_H264 || mimeType == MimeTypes.VIDEO_H265) {
        val software = all.filter { it.softwareOnly }
        if (software.isNotEmpty()) software else all
    } else all
}
/**
 * Native ISOs and ordinary sources always qualify. A source that requires a disc index qualifies
 * only when that index has a non-blank stream URL.
 */
fun shouldTryMedia3Video(item: EmbyMediaItem, source: EmbyPlaybackSource): Boolean {
    if (source.isNativeIso) return true
    if (requiresDiscIndex(item, source)) return media3DiscStreamUrl(source) != null
    return true
}
/**
 * True means the HEVC fallback is forced. With hdrTypes ["HDR10"] it returns true; with ["Dolby
 * Vision"] and "video/dolby-vision" among the decoders it returns false. An empty hdrTypes list
 * returns true without checking the decoders.
 */
private fun shouldForceDolbyVisionHevcFallback(capabilities: EmbyDevicePlaybackCapabilities): Boolean {
    if (capabilities.hdrTypes.isEmpty()) return true
    return !capabilities.hdrTypes.any { it.contains("Dolby Vision", ignoreCase = true) } || "video/dolby-vision" !in capabilities.videoDecoders
}
/**
 * A blank URL is treated the same as a missing one, so callers fall back to source.url.
 */
fun media3DiscStreamUrl(source: EmbyPlaybackSource): String? {
    val url = source.discIndex?.streamUrl
    return if (url.isNullOrBlank()) null else url
}
fun createMedia3Source(
    context: Context,
    source: EmbyPlaybackSource,
    externalSubtitleUri: Uri? = null,
    capabilities: EmbyDevicePlaybackCapabilities? = null,
    preferStockIsoExtractor: Boolean = false,
    playbackCacheEnabled: Boolean = true,
    playbackCacheSizeMb: Int = 1024,
    localPlaybackUrl: String? = null
): MediaSource {
    // Native ISOs short-circuit here, so localPlaybackUrl and preferStockIsoExtractor are ignored
    // on that path. Null capabilities yield false, because a null result never equals true.
    if (source.isNativeIso) return nativeIsoMediaSource(context, source, externalSubtitleUri, capabilities?.let { shouldForceDolbyVisionHevcFallback(it) } == true, playbackCacheEnabled, playbackCacheSizeMb)
    val discUrl = media3DiscStreamUrl(source)
    val url = discUrl ?: source.url
    // A linear seek map is built only for a disc stream with positive duration and byte count. For
    // example, durationMs 0 gives a null map.
    val map = source.discIndex?.takeIf { discUrl != null && it.durationMs > 0 && it.streamBytes > 0 }?.let { IsoLinearSeekMap(it.durationMs, it.streamBytes) }
    // The cache key always comes from the remote URL, even when localPlaybackUrl replaces the URI
    // that is actually opened.
    val builder = MediaItem.Builder().setUri(localPlaybackUrl ?: url).setCustomCacheKey(EmbyPlaybackCache.cacheKey(url))
    // The disc stream is declared as MPEG-TS explicitly instead of leaving the container to be
    // inferred from the URL.
    if (discUrl != null) builder.setMimeType(MimeTypes.VIDEO_MP2T)
    if (externalSubtitleUri != null) {
        val mime = media3ExternalSubtitleMimeType(externalSubtitleUri)
        // The label is the URI's last path segment, or a fixed default label when the URI has
        // none.
        val subtitle = MediaItem.SubtitleConfiguration.Builder(externalSubtitleUri).setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).setLabel(externalSubtitleUri.lastPathSegment ?: "外挂字幕").build()
        builder.setSubtitleConfigurations(listOf(subtitle))
    }
    val mediaItem = builder.build()
    // TS flags: ignore splice info streams and enable HDMV DTS audio streams
    val extractors = if (discUrl != null) {
        // Both branches get the same TS flags, disc tracks, seek map and Dolby Vision fallback
        // decision; only the extractor implementation differs.
        if (preferStockIsoExtractor) {
            DolbyVisionFallbackExtractorsFactory(DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM or DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS), map, capabilities?.let { shouldForceDolbyVisionHevcFallback(it) } == true, source.discIndex?.tracks.orEmpty()) { stat ->
                EmbyMediaSeekMapRegistry.update(
                    url,
                    stat
                )
            }
        } else BluRayTsExtractorsFactory(DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM or DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS, source.discIndex?.tracks.orEmpty(), map, capabilities?.let { shouldForceDolbyVisionHevcFallback(it) } == true, onSeekMapStat = { stat -> EmbyMediaSeekMapRegistry.update(url, stat) })
    } else {
        // For non-disc sources discUrl is null, so map is always null here and no disc tracks are
        // passed.
        DolbyVisionFallbackExtractorsFactory(DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM or DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS), map, capabilities?.let { shouldForceDolbyVisionHevcFallback(it) } == true, onSeekMapStat = { stat -> EmbyMediaSeekMapRegistry.update(url, stat) })
    }
    // Local playback and a disabled cache both bypass EmbyPlaybackCache and read directly.
    val dataSourceFactory = if (localPlaybackUrl != null || !playbackCacheEnabled) DefaultDataSource.Factory(context)
    else EmbyPlaybackCache.dataSourceFactory(context, playbackCacheSizeMb)
    return ProgressiveMediaSource.Factory(dataSourceFactory, extractors).createMediaSource(mediaItem).withSubtitles(mediaItem, dataSourceFactory)
}

/** ProgressiveMediaSource ignores the item's subtitle configurations, so the external subtitle joins as its own source. */
@OptIn(UnstableApi::class)
private fun MediaSource.withSubtitles(item: MediaItem, factory: DataSource.Factory): MediaSource {
    // A missing local configuration counts as no subtitles, and the source is returned unchanged.
    val subtitles = item.localConfiguration?.subtitleConfigurations.orEmpty()
    if (subtitles.isEmpty()) return this
    // Each subtitle becomes a SingleSampleMediaSource with an unset duration, merged alongside the
    // main source.
    return MergingMediaSource(this, *subtitles.map { SingleSampleMediaSource.Factory(factory).createMediaSource(it, C.TIME_UNSET) }.toTypedArray())
}
/**
 * The extension is matched case-insensitively, so "movie.ASS" maps to text/x-ssa. Anything
 * unrecognised, including a URI with no path segment, maps to SubRip.
 */
private fun media3ExternalSubtitleMimeType(uri: Uri): String = when {
    uri.lastPathSegment.orEmpty().lowercase().endsWith(".vtt") -> MimeTypes.TEXT_VTT
    uri.lastPathSegment.orEmpty().lowercase().endsWith(".ass") || uri.lastPathSegment.orEmpty().lowercase().endsWith(".ssa") -> "text/x-ssa"
    else -> MimeTypes.APPLICATION_SUBRIP
}
fun hasSoftwareVideoDecoder(mimeType: String): Boolean {
    // FFmpeg support is checked first. The MediaCodec query runs only when FFmpeg does not support
    // the format.
    if (FfmpegVideoLibrary.supportsFormat(mimeType)) return true
    // A failing decoder query is reported as false rather than thrown.
    return runCatching { MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, false, false).any { it.softwareOnly } }.getOrDefault(false)
}
/**
 * Matching uses error code names rather than integer codes, so only these four exact strings count
 * as retryable.
 */
fun isRetryableIsoDecoderFailure(errorCodeName: String): Boolean = errorCodeName in setOf(
    "ERROR_CODE_DECODER_INIT_FAILED",  "ERROR_CODE_DECODING_FAILED",  "ERROR_CODE_DECODER_QUERY_FAILED", "ERROR_CODE_FAILED_RUNTIME_CHECK")

/** A source opened by the native ISO reader, played from its main title stream. */
@OptIn(UnstableApi::class)
fun nativeIsoMediaSource(
    context: Context,
    source: EmbyPlaybackSource,
    externalSubtitleUri: Uri?,
    forceHevc: Boolean,
    playbackCacheEnabled: Boolean,
    playbackCacheSizeMb: Int,
): MediaSource {
    // The custom scheme prefix is stripped; a URL without it passes through unchanged, because
    // substringAfter returns the whole string when the delimiter is missing.
    val url = source.url.substringAfter("hdsky-iso://")
    // The stream is always declared as MPEG-TS, and the cache key uses the stripped URL.
    val builder = MediaItem.Builder().setUri(url).setCustomCacheKey(EmbyPlaybackCache.cacheKey(url)).setMimeType(MimeTypes.VIDEO_MP2T)
    if (externalSubtitleUri != null) {
        builder.setSubtitleConfigurations(listOf(MediaItem.SubtitleConfiguration.Builder(externalSubtitleUri).setMimeType(media3ExternalSubtitleMimeType(externalSubtitleUri)).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()))
    }
    // No linear seek map is passed, so seeking relies on what the extractor itself builds.
    val extractors = BluRayTsExtractorsFactory(DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM or DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS, source.discIndex?.tracks.orEmpty(), null, forceHevc) { EmbyMediaSeekMapRegistry.update(url, it) }
    // Unlike createMedia3Source, there is no local-URL bypass; only the cache flag decides the
    // data source.
    val dataSourceFactory = if (playbackCacheEnabled) EmbyPlaybackCache.dataSourceFactory(context, playbackCacheSizeMb) else DefaultDataSource.Factory(context)
    val mediaItem = builder.build()
    return ProgressiveMediaSource.Factory(dataSourceFactory, extractors).createMediaSource(mediaItem).withSubtitles(mediaItem, dataSourceFactory)
}

/** A player event from the listeners' state: paused unless playing, negative values clamped to 0. */
internal fun event(
    player: ExoPlayer,
    item: EmbyMediaItem,
    source: EmbyPlaybackSource,
    position: MutableState<Long>,
    duration: MutableState<Long>,
    playing: MutableState<Boolean>,
    eventName: EmbyPlaybackEventName,
    positionMs: Long = position.value,
) = EmbyPlaybackEvent(
    item = item,
    source = source,
    name = eventName,
    positionMs = positionMs.coerceAtLeast(0L),
    durationMs = duration.value.coerceAtLeast(0L),
    isPaused = !playing.value,
    playbackRate = player.playbackParameters.speed,
)

/** A failure while parsing or decoding subtitle text. */
fun PlaybackException.isSubtitleDecodeFailure(): Boolean {
    // If the failing renderer's format has a text MIME type, the failure is attributed to
    // subtitles at once.
    val renderer = (this as? androidx.media3.exoplayer.ExoPlaybackException)?.rendererFormat?.sampleMimeType
    if (renderer != null && MimeTypes.isText(renderer)) return true
    // The cause chain is walked to its root. Any class name containing "Subtitle" or a ".text."
    // package segment counts as a subtitle failure.
    var cause: Throwable? = cause
    while (cause != null) {
        val name = cause.javaClass.name
        if (name.contains("Subtitle", ignoreCase = true) || name.contains(".text.", ignoreCase = true)) return true
        cause = cause.cause
    }
    // As a last resort, a malformed-container error counts only when its message mentions
    // "subtitle", ignoring case.
    return errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED && message.orEmpty().contains("subtitle", true)
}
