package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem

/** Prefers the first grouped version card, falling back to the item itself. */
private fun rawDetails(versions: List<EmbyMediaItem>, item: EmbyMediaItem): EmbyMediaItem =
    groupMediaVersions(versions).firstOrNull() ?: item
