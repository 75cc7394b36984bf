package de.brasatra.hdsky.ui

import android.app.Application

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Brings the mini app back to a game: once signed in, selects [kind] for the mini app through [handler] (which loads
 * its data without switching the main tab) and then reports the game it settled on. A newer request replaces a
 * pending one.
 */
@Suppress("unused")
internal class MiniAppRestoreController(
    private val application: Application,
    private val api: PortalApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<PortalUiState>,
    private val handler: (GameKind) -> Unit,
) {
    private var pending: Job? = null

    fun prepare(kind: GameKind, onResolved: (GameKind) -> Unit) {
        pending?.cancel()
        pending = scope.launch {
            state.first { it.authenticated }
            handler(kind)
            onResolved(kind)
        }
    }
}
