/*
 * Picks which version of a media item (a movie or an episode) to play, prepares playback for it
 * and gathers the other versions and sources as switchable variants. resolve first collects the
 * candidate versions and, for episodes, the seasons that hold them. It then ranks the candidates
 * by the stored preference and by the session's selection policy. Each ranked target is prepared
 * in turn, and one is chosen. Prepared variants are merged with catalog-only placeholders.
 * ownedPlaybackVariants tags variants with their item, and collectVersionSources prepares items
 * concurrently.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyCatalogSource
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * prepare turns one item into a playable source; policy is rebuilt from the session on every
 * resolve and defaults to a plain PlaybackSelectionPolicy.
 */
class EmbyMultiVersionPlaybackResolver(
    private val api: EmbyApi,
    private val prepare: suspend
        (EmbySession, EmbyMediaItem, EmbyDevicePlaybackCapabilities, Long) -> EmbyPlaybackSource,
    private val preferences: EmbyVersionPreferenceStore,
    private val policy: (EmbySession) -> PlaybackSelectionPolicy = { PlaybackSelectionPolicy() },
) {
    // Returns the selected item, its source carrying every known variant, and the episode seasons,
    // which are empty for non-episodes.
    suspend fun resolve(
        session: EmbySession,
        item: EmbyMediaItem,
        state: EmbyUiState,
        capabilities: EmbyDevicePlaybackCapabilities,
        latency: Long,
        fastStart: Boolean = false,
    ): EmbyVersionPlayback {
        val playbackItem = playbackEpisode(item)
        val isSeries = playbackItem.type.equals("Episode", ignoreCase = true)
        // Fast start with no directoryWorkID builds versions from local state without calling the
        // API; distinctBy keeps the first copy, so raw versions win over detail versions.
        val versions = if (fastStart && playbackItem.directoryWorkID.isBlank()) {
            (rawMediaVersions(playbackItem) + state.detailVersions.filter {
                sameMediaWork(it, playbackItem)
            }).distinctBy { it.id }
        } else {
            api.resolveMediaVersions(session, playbackItem, state)
        }
        // Detail seasons are kept only when the item has a directoryWorkID and one of those
        // seasons contains this exact episode.
        var episodeSeasons = state.detailSeasons?.takeIf { seasons ->
            playbackItem.directoryWorkID.isNotBlank() &&
                seasons.any { season -> season.episodes.any { it.id == playbackItem.id } }
        }
        // Branches are tested in order: fast start, then directoryWorkID, then classified-release
        // series, then an API season load; non-episodes get no seasons.
        if (isSeries && fastStart) {
            episodeSeasons = (state.playbackSeasons + state.detailSeasons)
                .filter { season -> season.episodes.any { episode ->
                    episode.id == playbackItem.id || sameMediaWork(episode, playbackItem)
                } }
                .distinctBy { it.id }
        } else if (isSeries && playbackItem.directoryWorkID.isNotBlank()) {
            episodeSeasons = episodeSeasons ?: emptyList()
        } else if (isSeries && playbackItem.seriesId.startsWith("classified-release:")) {
            // Detail seasons come first so they win duplicates. The API is asked only when no
            // loaded season contains the episode.
            val combinedSeasons = (state.detailSeasons + state.playbackSeasons).distinctBy { it.id }
            episodeSeasons = combinedSeasons.takeIf { seasons ->
                seasons.any { season -> season.episodes.any { it.id == playbackItem.id } }
            } ?: api.classifiedPlaybackContext(session, playbackItem, libraryTaggedItems(state))?.seasons
                ?: emptyList()
        } else if (isSeries) {
            episodeSeasons = api.loadVersionSeasons(session, versions)
        } else {
            episodeSeasons = emptyList()
        }
        // An episode without a series name borrows the name of the version whose id equals its
        // seriesId, or an empty string if none matches.
        val queryItem = playbackItem.takeIf { !isSeries || it.seriesName.isNotBlank() }
            ?: playbackItem.copy(
                seriesName = versions.firstOrNull {
                    it.id == playbackItem.seriesId
                }?.name.orEmpty(),
            )
        val candidates = if (isSeries) {
            matchingVersionEpisodes(queryItem, episodeSeasons)
        } else {
            (rawMediaVersions(playbackItem) + versions).distinctBy { it.id }
        }
        val preference = preferences.load(
            versionMemorySession(session, state),
            playbackItem,
        )
        // If the item itself is not a candidate, a copy with its versions cleared stands in for
        // it.
        val requested = candidates.firstOrNull {
            it.id == playbackItem.id
        } ?: playbackItem.copy(
            versions = emptyList(),
        )
        // Series preferences match on a non-blank seriesId and movie preferences on itemId. With
        // no match, or no stored preference, the requested item is used.
        val preferred = if (playbackItem.explicitVersionSelection) {
            requested.copy(explicitVersionSelection = true)
        } else {
            candidates.firstOrNull { candidate ->
                if (isSeries) {
                    preference?.seriesId?.isNotBlank() == true &&
                        candidate.seriesId == preference.seriesId
                } else {
                    candidate.id == preference?.itemId
                }
            } ?: requested
        }
        // An explicit selection leaves exactly one target, so nothing else is tried if it fails.
        val ordered = if (playbackItem.explicitVersionSelection) {
            listOf(preferred)
        } else {
            (listOf(preferred) + candidates).distinctBy { it.id }
        }
        val policyOrdered = policyItems(
            ordered,
            policy(session),
            playbackItem.explicitVersionSelection,
        )
        val prepared = mutableListOf<Pair<EmbyMediaItem, EmbyPlaybackSource>>()
        var lastError: Exception? = null
        // Targets are prepared one after another, and every target is tried even after one
        // succeeds, so all of them can supply variants. Cancellation is rethrown rather than
        // recorded.
        policyOrdered.forEach { target ->
            try {
                prepared += target to prepare(session, target, capabilities, latency)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the first failure is reported if nothing could be prepared.
                if (lastError == null) lastError = error
            }
        }
        // Fallback order is preferred, then requested, then the first prepared target. If none was
        // prepared, the first error is thrown, or IllegalStateException if there were no targets.
        val selected = prepared.firstOrNull { it.first.id == preferred.id }
            ?: prepared.firstOrNull { it.first.id == playbackItem.id }
            ?: prepared.firstOrNull()
            ?: throw lastError ?: IllegalStateException("无法准备播放")
        val loadedVariants = prepared.flatMap { (target, source) ->
            ownedPlaybackVariants(target, source)
        }
        // Versions that were not selected are offered through their catalog sources.
        val catalogVariants = candidates.filter { it.id != selected.first.id }.flatMap { target ->
            val sources = target.catalogSources.ifEmpty {
                // A version with no catalog sources still gets one entry, with an empty source id
                // and its version label.
                listOf(EmbyCatalogSource("", mediaVersionLabel(target)))
            }
            sources.map { catalogSource ->
                EmbyPlaybackVariant(
                    "",
                    catalogSource.id,
                    method = EmbyPlayMethod.DIRECT_PLAY,
                    name = sourceVersionLabel(
                        target,
                        catalogSource.label,
                        streams = catalogSource.streams,
                    ),
                    streams = catalogSource.streams,
                    item = target,
                )
            }
        }
        // Prepared variants come first, so they win over catalog placeholders that variantIdentity
        // treats as equal.
        val variants = (loadedVariants + catalogVariants).distinctBy {
            variantIdentity(it)
        }
        // The remembered media source is restored only when it belongs to the selected item.
        val currentVariant = variants.firstOrNull {
            it.item?.id == selected.first.id &&
                it.mediaSourceId == preference?.mediaSourceId
        }
        val source = selected.second.copy(variants = variants)
        return EmbyVersionPlayback(
            selected.first,
            if (currentVariant != null && !playbackItem.explicitVersionSelection) {
                // An explicit selection keeps the prepared source instead of switching to the
                // remembered variant.
                sourceForVariant(source, currentVariant)
            } else {
                source
            },
            episodeSeasons,
        )
    }
}


/**
 * Preferences are keyed by the first route's URL when routes exist, otherwise by the session's own
 * server URL.
 */
fun versionMemorySession(session: EmbySession, state: EmbyUiState): EmbySession =
    session.copy(serverUrl = state.routes.firstOrNull()?.url ?: session.serverUrl)

suspend fun collectVersionSources(
    session: EmbySession,
    items: List<EmbyMediaItem>,
    capabilities: EmbyDevicePlaybackCapabilities,
    latency: Long,
    prepare: suspend (
        EmbySession,
        EmbyMediaItem,
        EmbyDevicePlaybackCapabilities,
        Long
    ) -> EmbyPlaybackSource
): List<Pair<EmbyMediaItem, EmbyPlaybackSource>> = coroutineScope {
    // At most four prepare calls run at once. awaitAll keeps input order, and results that
    // versionAttempt returns as null are dropped.
    val gate = Semaphore(4)
    items.map { item ->
        async {
            gate.withPermit {
                versionAttempt {
                    item to prepare(session, item, capabilities, latency)
                }
            }
        }
    }.awaitAll().mapNotNull { it }
}

/**
 * Each variant is stamped with its item and with the source's play session id and markers. Blank
 * names are replaced by a label built from the item and the variant's streams, and a synthesized
 * variant uses originUrl unless it is blank.
 */
fun ownedPlaybackVariants(item: EmbyMediaItem, source: EmbyPlaybackSource): List<EmbyPlaybackVariant> {
    // A source without explicit variants is exposed as a single variant built from the source itself
    val variants = source.variants.ifEmpty {
        listOf(
            EmbyPlaybackVariant(
                source.originUrl.ifBlank { source.url },
                source.mediaSourceId,
                source.liveStreamId,
                source.method,
                source.selectedVariantName,
                source.container,
                source.sourceBitrate,
                source.streams
            )
        )
    }
    return variants.map { variant ->
        variant.copy(
            name = variant.name.ifBlank { mediaVersionLabel(item, streams = variant.streams) },
            item = item,
            playSessionId = source.playSessionId,
            markers = source.markers
        )
    }
}
