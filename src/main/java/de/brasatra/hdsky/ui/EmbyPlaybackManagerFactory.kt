package de.brasatra.hdsky.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.update

/**
 * Each call builds a new manager on viewModelScope, so its coroutines are cancelled when the view
 * model is cleared.
 */
internal class EmbyPlaybackManagerFactory(
    private val application: Application,
    private val viewModel: EmbyViewModel,
) : () -> EmbyPlaybackManager {
    /**
     * Session, state and capabilities are passed as lambdas so that current values are read.
     * Season lookup starts at index 0, and a null details result gives no seasons.
     */
    override fun invoke(): EmbyPlaybackManager = EmbyPlaybackManager(
        application = application,
        api = viewModel.api,
        playbackApi = viewModel.playbackApi,
        historyStore = viewModel.historyStore,
        preferencesStore = viewModel.playerPreferencesStore,
        contentPreferenceStore = viewModel.contentPreferenceStore,
        scope = viewModel.viewModelScope,
        currentSession = { viewModel.session },
        currentState = { viewModel._state.value },
        playbackCapabilities = { viewModel.playbackCapabilities },
        updateState = { transform -> viewModel._state.update(transform) },
        showError = viewModel::showError,
        loadSeriesSeasons = { session, item ->
            viewModel.hybrid.repository.details(
                session = session,
                item = item,
                seasonNumber = item.parentIndexNumber,
                startIndex = 0,
                episodeNumber = item.indexNumber,
            )?.seasons.orEmpty()
        },
        trackMutation = EmbyPlaybackTrackProvider(viewModel),
        recordPlayedCompletion = viewModel.resumeSyncController::record,
    )
}
