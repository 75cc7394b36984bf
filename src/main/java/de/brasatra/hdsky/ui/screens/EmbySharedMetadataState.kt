/*
 * Resolves an Emby item for display. It first returns the shared metadata cache's copy, then, when
 * remote artwork is allowed, an enriched copy computed off the main thread. The producer restarts
 * whenever the item, the API-metadata flag or the artwork permission changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import de.brasatra.hdsky.data.EmbySharedMetadata
import de.brasatra.hdsky.model.EmbyMediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberSharedMediaItem(item: EmbyMediaItem, useApiMetadata: Boolean = false): EmbyMediaItem {
    val context = LocalContext.current.applicationContext
    val metadata = remember(context) { EmbySharedMetadata.shared(context) }
    val remoteImages = LocalWatchArtworkAllowed.current
    // Keyed on the item, so the cache lookup runs once per item rather than on every
    // recomposition.
    val fallback = remember(item) { metadata.cached(item) }
    return produceState(fallback, item, useApiMetadata, remoteImages) {
        // A new item drops the previous item's copy; the same item keeps its enriched copy.
        if (value.id != item.id) value = fallback
        // With remote artwork disallowed, the cached copy is the final result and no enrichment
        // runs.
        if (!remoteImages) return@produceState
        value = withContext(Dispatchers.Default) { metadata.enrich(item, useApiMetadata) }
    }.value
}
