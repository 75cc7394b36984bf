/*
 * Builds a new EmbyPlaybackManager from the view model's APIs, stores, coroutine scope and
 * callbacks. Session, state and capabilities are passed as lambdas, so the manager reads them when
 * it needs them rather than fixing them at construction. The directory context fetches page 0 of
 * the item's details for its season and episode number and yields those seasons, or an empty list
 * if details returns null. When playback stops, EmbyPlaybackTrackProvider triggers the watch
 * refresh, and resume checkpoints go to the resume sync controller.
 */
package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.update

internal class EmbyPlaybackManagerFactory(
    private val application: Application,
    private val viewModel: EmbyViewModel,
) : () -> EmbyPlaybackManager {
    override fun invoke(): EmbyPlaybackManager = EmbyPlaybackManager(
        appContext = application,
        api = viewModel.api,
        playbackApi = viewModel.playbackApi,
        historyStore = viewModel.historyStore,
        preferencesStore = viewModel.playerPreferencesStore,
        contentPreferenceStore = viewModel.contentPreferenceStore,
        scope = viewModel.viewModelScope,
        sessionProvider = { viewModel.session },
        stateProvider = { viewModel._state.value },
        capabilitiesProvider = { viewModel.playbackCapabilities },
        updateState = { transform -> viewModel._state.update(transform) },
        showError = viewModel::showError,
        directoryContext = { session, item ->
            viewModel.hybrid.repository.details(
                session = session,
                item = item,
                season = item.parentIndexNumber,
                page = 0,
                episode = item.indexNumber,
            )?.seasons.orEmpty()
        },
        onPlaybackStopped = EmbyPlaybackTrackProvider(viewModel),
        onResumeCheckpoint = viewModel.resumeSyncController::record,
    )
}

/** Called when playback stops: the watch views refresh from the server. */
internal class EmbyPlaybackTrackProvider(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.watchRefresh.afterPlayback()
}
