package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

// Callback that shows the library settings dialog.
private fun OpenLibrarySettings(librarySettingsVisible: MutableState<Boolean>): () -> Unit =
    {
        librarySettingsVisible.value = true
    }
