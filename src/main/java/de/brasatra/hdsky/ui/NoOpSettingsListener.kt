package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySetting

/**
 * Settings callback that accepts a settings list and ignores it.
 */
internal val NoOpSettingsListener: (List<EmbyLibrarySetting>) -> Unit = {}
