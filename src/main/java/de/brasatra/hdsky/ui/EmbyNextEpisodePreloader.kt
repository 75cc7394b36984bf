package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyPlaybackApi
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.iso.isRawIso
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The next episode of the episode with [itemId] in a seasons/episodes list (playback or detail). */
fun nextLogicalEpisode(seasons: List<EmbySeason>, itemId: String): EmbyMediaItem? {
    val episodes = seasons.flatMap { it.episodes }
    // Returns null when the id is not in any season.
    val current = episodes.firstOrNull { it.id == itemId } ?: return null
    val nextSeason = episodes
        .filter {
            // Strictly later position: a later season, or a higher episode in the same season.
            // Other versions at the current position are never picked. Example: from S1E3 this
            // gives S1E4, or S2E1 when season 1 has nothing past E3.
            it.parentIndexNumber > current.parentIndexNumber ||
                (it.parentIndexNumber == current.parentIndexNumber && it.indexNumber > current.indexNumber)
        }
        .minWithOrNull(compareBy({ it.parentIndexNumber }, { it.indexNumber }))
        ?: return null
    // Several items can share the next position, for example separate versions or series.
    val candidates = episodes.filter {
        it.parentIndexNumber == nextSeason.parentIndexNumber && it.indexNumber == nextSeason.indexNumber
    }
    // Prefer the same series, then the same library version, then the earliest next episode found.
    return candidates.firstOrNull { it.seriesId == current.seriesId }
        ?: candidates.firstOrNull { it.versionLibraryName == current.versionLibraryName }
        ?: nextSeason
}

/**
 * Warms the next episode's playback in the background while the current one plays: after a short
 * settle, waits (at most 60 polls of 2 s) until [allowed] holds, resolves the episode's source,
 * passes it through [attach] and hands it to [prepared], then pre-caches its intro. [allowed] is
 * checked again before the source is handed on; errors other than cancellation are silently
 * skipped. Raw disc image (ISO) sources are not pre-cached.
 */
fun preloadNextEpisodeJob(
    context: Context,
    scope: CoroutineScope,
    api: EmbyPlaybackApi,
    owner: EmbySession,
    item: EmbyMediaItem,
    preferences: EmbyPlayerPreferences,
    capabilities: () -> EmbyDevicePlaybackCapabilities,
    latency: () -> Long,
    allowed: () -> Boolean,
    attach: suspend (EmbySession, EmbyMediaItem, EmbyPlaybackSource) -> EmbyPlaybackSource,
    prepared: (EmbyPlaybackSource) -> Unit,
): Job = scope.launch(Dispatchers.IO) {
    // Settle time before anything is checked.
    delay(5_000)
    var waits = 0
    // Waits at most about 2 minutes (60 × 2 s) after the 5 s settle, then gives up if still not
    // allowed.
    while (!allowed()) {
        if (waits >= 60) break
        waits++
        delay(2_000)
    }
    if (!allowed()) return@launch
    try {
        val resolved = api.prepare(
            owner,
            item,
            capabilities = capabilities(),
            routeLatencyMs = latency(),
        )
        val source = attach(owner, item, resolved)
        // Preparing can take a while, so permission is checked again before the source is handed
        // on.
        if (!allowed()) return@launch
        prepared(source)
        // Raw disc images are not pre-cached.
        if (source.isRawIso) return@launch
        // A disc index stream URL wins when it is not blank. Otherwise the source URL is used.
        val url = source.discIndex?.streamUrl?.takeIf { it.isNotBlank() } ?: source.url
        EmbyPlaybackCache.preloadNextEpisodeIntro(
            context = context,
            sourceUrl = url,
            sourceBitrate = source.sourceBitrate,
            configuredSizeMb = preferences.playbackCacheSizeMb,
            key = item.id,
            scope = scope,
            allowed = allowed,
        )
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the job still stops instead of being swallowed as a failure.
        throw cause
    } catch (_: Exception) {
        // Opportunistic warm-up; failures are ignored.
    }
}
