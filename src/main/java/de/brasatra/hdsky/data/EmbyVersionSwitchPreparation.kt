/*
 * Rebuilds a playback source for a version switch, taking the current item's variants from the
 * freshly fetched source and keeping other items' variants from the previous one.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant

fun freshVersionSwitchSource(
    previous: EmbyPlaybackSource,
    fresh: EmbyPlaybackSource,
    item: EmbyMediaItem,
    requested: EmbyPlaybackVariant
): EmbyPlaybackSource {
    val freshOwned = ownedPlaybackVariants(item, fresh)
    // Picks the first owned variant that matches the requested source id (any id if blank) and
    // method (any method if metadata is deferred); otherwise it throws IllegalStateException.
    val matchingVariant = freshOwned.firstOrNull { variant ->
        (requested.mediaSourceId.isBlank() || variant.mediaSourceId == requested.mediaSourceId) &&
            (requested.deferredMetadata || variant.method == requested.method)
    } ?: error("目标片源已不可用")
    // Keep variants of other items from the previous source; this item's variants come from the fresh source.
    val preservedSiblingStates = previous.variants.filter { variant ->
        (variant.item?.id ?: item.id) != item.id
    }
    // Previous siblings come first, so on an identity clash distinctBy keeps the sibling and drops
    // the fresh copy.
    val variants = (preservedSiblingStates + freshOwned)
        .distinctBy { variant -> variantIdentity(variant) }
    return sourceForVariant(fresh.copy(variants = variants), matchingVariant)
}
