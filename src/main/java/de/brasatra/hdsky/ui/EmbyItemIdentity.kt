package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

/** Identity mapping for media items. */
private val EmbyItemIdentity: (EmbyMediaItem) -> EmbyMediaItem = { it }
