/*
 * Exposes a catalog's items as a lazily evaluated sequence.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

internal val KnownItemSequence: (EmbyCatalog) -> Sequence<EmbyMediaItem> = { it.items.asSequence() }
