package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySetting

/**
 * Restore callback that accepts a settings list and ignores it.
 */
internal val NoOpRestoreListener: (List<EmbyLibrarySetting>) -> Unit = {}
