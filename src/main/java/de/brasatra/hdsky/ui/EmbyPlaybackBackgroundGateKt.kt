/*
 * Derives a "background blocked" flag from Emby UI state and pushes each change to shared
 * metadata, an optional season callback and diagnostics, in that order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbySharedMetadata
import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * True while playback is loading or any item is selected.
 */
fun watchBackgroundBlocked(state: EmbyUiState): Boolean = state.loadingPlayback || state.selectedItem != null

// Mirrors the playback-blocking state into shared metadata and diagnostics; resets it when the job ends.
fun observePlaybackMetadata(
    scope: CoroutineScope,
    state: StateFlow<EmbyUiState>,
    metadata: EmbySharedMetadata,
    seasonPlayback: (Boolean) -> Unit = {},
): Job = scope.launch {
    try {
        // Only changes reach the sinks, so repeated equal states cause no calls.
        state
            .map(::watchBackgroundBlocked)
            .distinctUntilChanged()
            .collect { active ->
                metadata.playbackActive(active)
                seasonPlayback(active)
                ClientDiagnostics.playbackActive(active)
            }
    } finally {
        // A StateFlow collect never completes, so this runs on cancellation or failure.
        metadata.playbackActive(false)
        seasonPlayback(false)
        ClientDiagnostics.playbackActive(false)
    }
}
