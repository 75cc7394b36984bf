/*
 * Tracks how far the Emby playback cache has preloaded the current stream and returns that
 * position to the calling composable. One effect loops once a second, preloading a window from the
 * playback position and raising the returned value as the cache reports progress. A second loop
 * releases cache behind the playhead. A dispose effect cancels every preload under the shared key
 * prefix. Both loops run only after the first frame is rendered and while caching is enabled.
 * Native ISO sources skip all of this and get 0.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun rememberEmbyCurrentPreloadPosition(
    context: Context,
    player: ExoPlayer,
    source: EmbyPlaybackSource,
    positionMs: Long,
    durationMs: Long,
    firstFrameRendered: Boolean,
    cacheEnabled: Boolean,
    cacheSizeMb: Int,
    preloadGeneration: Int,
): Long {
    if (source.isNativeIso) return 0L
    val scope = rememberCoroutineScope()
    var preloadedPositionMs by remember(player) { mutableStateOf(0L) }
    var activePreloadGeneration by remember(player) { mutableStateOf(-1) }
    // Uses the disc stream URL when media3DiscStreamUrl returns one, otherwise the source URL.
    val playbackUrl = remember(player, source.url, source.discIndex?.streamUrl) { media3DiscStreamUrl(source) ?: source.url }
    val preloadKeyPrefix = remember(player, source.playSessionId, source.url, source.discIndex?.streamUrl) {
        "current:${source.playSessionId}:${source.url}:${source.discIndex?.streamUrl.orEmpty()}"
    }
    LaunchedEffect(player, firstFrameRendered, preloadGeneration, source.url, source.discIndex?.streamUrl, cacheEnabled, cacheSizeMb) {
        if (!firstFrameRendered || !cacheEnabled) {
            preloadedPositionMs = 0L
            return@LaunchedEffect
        }
        val preloadKey = "$preloadKeyPrefix:$preloadGeneration"
        // The progress callback compares this shared state with its own captured generation.
        // Callbacks from a superseded generation therefore stop raising the position.
        activePreloadGeneration = preloadGeneration
        // Stops preloads from earlier generations before the new loop starts its own.
        EmbyPlaybackCache.cancelPreloads(preloadKeyPrefix)
        // Prefers a positive source bitrate, then the video stream bitrate, then 0.
        val bitrate = source.sourceBitrate.takeIf { it > 0 }
            ?: source.videoStream?.bitrate
            ?: 0
        // Fallback content length when no positive value is known on a later run.
        val contentLength = EmbyPlaybackCache.knownContentLength(
            sourceUrl = playbackUrl,
            indexedLength = source.discIndex?.streamBytes ?: 0L,
        ).takeIf { it > 0L } ?: 0L
        // Resetting here can lower the returned value, for example when a new generation starts at
        // an earlier position.
        preloadedPositionMs = positionMs.coerceAtLeast(0L)
        var initialPreloadRun = true
        while (isActive) {
            // positionMs is captured when the effect launches and is not a key, so only the first
            // pass uses it. Later passes read the live player position.
            val currentPosition = if (initialPreloadRun) {
                positionMs.coerceAtLeast(0L)
            } else {
                player.currentPosition.coerceAtLeast(0L)
            }
            initialPreloadRun = false
            // A non-positive or C.TIME_UNSET player duration falls back to the durationMs
            // argument.
            val effectiveDuration = player.duration
                .takeIf { it > 0L && it != C.TIME_UNSET }
                ?: durationMs
            // Keeps the value from moving backwards. With 90000 already preloaded and a current
            // position of 60000, it stays 90000.
            preloadedPositionMs = maxOf(preloadedPositionMs, currentPosition)
            val currentContentLength = EmbyPlaybackCache.knownContentLength(
                sourceUrl = playbackUrl,
                indexedLength = source.discIndex?.streamBytes ?: 0L,
            ).takeIf { it > 0L } ?: contentLength
            val job = EmbyPlaybackCache.preloadCurrentPlaybackWindow(
                context = context,
                sourceUrl = playbackUrl,
                sourceBitrate = bitrate,
                startPositionMs = currentPosition,
                durationMs = effectiveDuration,
                streamBytes = currentContentLength,
                configuredSizeMb = cacheSizeMb,
                key = preloadKey,
                scope = scope,
            ) { cachedPosition ->
                if (activePreloadGeneration == preloadGeneration) {
                    preloadedPositionMs = maxOf(
                        preloadedPositionMs,
                        cachedPosition,
                    )
                }
            }
            // A null job ends this run. The loop restarts only when one of the effect keys
            // changes.
            if (job == null) {
                return@LaunchedEffect
            }
            // The finally block cancels the job and drops its key even if this coroutine is
            // cancelled while joining.
            try {
                job.join()
            } finally {
                job.cancel()
                EmbyPlaybackCache.cancelPreload(preloadKey)
            }
            delay(1_000)
        }
    }
    // This effect has no generation or size key, so a new preload generation does not restart the
    // release loop.
    LaunchedEffect(player, firstFrameRendered, source.url, source.discIndex?.streamUrl, cacheEnabled) {
        if (!firstFrameRendered || !cacheEnabled) return@LaunchedEffect
        val bitrate = source.sourceBitrate.takeIf { it > 0 }
            ?: source.videoStream?.bitrate
            ?: 0
        while (isActive) {
            val currentPosition = player.currentPosition.coerceAtLeast(0L)
            val effectiveDuration = player.duration
                .takeIf { it > 0L && it != C.TIME_UNSET }
                ?: durationMs
            val contentLength = EmbyPlaybackCache.knownContentLength(
                sourceUrl = playbackUrl,
                indexedLength = source.discIndex?.streamBytes ?: 0L,
            ).takeIf { it > 0L } ?: 0L
            // Each second, frees cached data for the part of the stream already played, based on
            // position, duration, length and bitrate.
            EmbyPlaybackCache.releasePlayedCache(
                sourceUrl = playbackUrl,
                positionMs = currentPosition,
                durationMs = effectiveDuration,
                streamBytes = contentLength,
                sourceBitrate = bitrate,
            )
            delay(1_000)
        }
    }
    // On disposal, or when player or prefix change, cancels every generation's preload.
    DisposableEffect(player, preloadKeyPrefix) {
        onDispose {
            EmbyPlaybackCache.cancelPreloads(preloadKeyPrefix)
        }
    }
    // Returns the state value, so callers recompose whenever the preloaded position changes.
    return preloadedPositionMs
}
