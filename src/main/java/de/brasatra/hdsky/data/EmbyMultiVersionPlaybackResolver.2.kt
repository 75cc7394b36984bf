package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * With no routes the session keeps its own serverUrl.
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
    // At most four prepare calls run at once, whatever the size of items.
    val gate = Semaphore(4)
    items.map { item ->
        async {
            gate.withPermit {
                // Attempts that come back null are dropped by mapNotNull, so failed items are
                // missing from the result; the rest keep the order of items.
                versionAttempt {
                    item to prepare(session, item, capabilities, latency)
                }
            }
        }
    }.awaitAll().mapNotNull { it }
}

fun ownedPlaybackVariants(item: EmbyMediaItem, source: EmbyPlaybackSource): List<EmbyPlaybackVariant> {
    // A source without explicit variants is exposed as a single variant built from the source itself
    val variants = source.variants.ifEmpty {
        // originUrl is preferred, and url is used only when originUrl is blank.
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
    // Each variant is tied to this item and takes the source's playSessionId and markers. A blank
    // name is replaced by a label built from that variant's streams.
    return variants.map { variant ->
        variant.copy(
            name = variant.name.ifBlank { mediaVersionLabel(item, streams = variant.streams) },
            item = item,
            playSessionId = source.playSessionId,
            markers = source.markers
        )
    }
}
