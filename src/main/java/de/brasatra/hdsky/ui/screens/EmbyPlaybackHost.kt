/*
 * Shows the player screen for the selected item, keeping the window fullscreen, and keeping the
 * screen on outside picture-in-picture. A native ISO source first goes through
 * rememberNativeIsoState, which shows a loading screen, then a retry or choice screen if
 * preparation or playback failed. A missing source, or one that shouldTryMedia3Video rejects, gets
 * a launch screen with an error. Every other source goes to EmbyHdrTestPlayer. The last reported
 * position lives here, so a route switch or a forced reload resumes where playback was. ISO
 * playback failures stay local instead of reaching the view model.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.playbackPickerSeasons
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyTheme

@Composable
fun EmbyPlaybackHost(
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    onSilverDropClaimed: () -> Unit,
) {
    // With no selected item the host draws nothing and installs none of the effects below.
    val selectedItem = state.selectedItem ?: return
    val context = LocalContext.current
    val activity = context.findActivity()
    // Created once and kept across recompositions; it is used only for silver drop claims.
    val api = remember { PortalApi(context) }
    EmbyPlayerFullscreenEffect(activity = activity)
    EmbyPlayerWindowEffects(activity = activity, keepScreenOn = !inPictureInPictureMode)
    // The retry counter and the failure message are both keyed on the source URL and play session,
    // so a new source starts with no stale failure and a zero counter.
    val isoRetry = remember(state.playbackSource?.url, state.playbackSource?.playSessionId) { mutableStateOf(0) }
    val isoFailure = remember(state.playbackSource?.url, state.playbackSource?.playSessionId) { mutableStateOf<String?>(null) }
    // The retry counter is passed as the key, so incrementing it gives rememberNativeIsoState a
    // new key.
    val iso = rememberNativeIsoState(source = state.playbackSource, key = isoRetry.value)
    // When ISO preparation produced a source, it replaces the one from the UI state.
    val playbackSource = iso.playbackSource ?: state.playbackSource
    // Still preparing the native ISO, or an ISO attempt failed and waits for a retry or another choice
    val isoPreparing = iso.isPreparing || (playbackSource != null && (iso.message != null || isoFailure.value != null))
    if (isoPreparing) {
        BackHandler(onBack = viewModel::closePlayer)
        HDSkyTheme(darkTheme = true) {
            if (iso.isPreparing) {
                NativeIsoLoading(title = selectedItem.name, close = viewModel::closePlayer)
            } else {
                playbackSource?.let { source ->
                    EmbyIsoPlaybackChoice(
                        title = selectedItem.name,
                        source = source,
                        close = viewModel::closePlayer,
                        message = iso.message ?: isoFailure.value.orEmpty(),
                        retry = remember(isoFailure, isoRetry) {
                            {
                                // Clearing the failure together with the increment lets the next
                                // composition leave the choice screen and prepare the ISO again
                                // under a new key.
                                isoFailure.value = null
                                isoRetry.value += 1
                            }
                        },
                    )
                }
            }
        }
        return
    }
    val routeControls = EmbyPlaybackRouteControls(
        routes = state.routes,
        activeRouteId = state.activeRouteId,
        health = state.routeHealth,
        switching = state.loadingPlayback,
        onTest = viewModel::testRoutes,
        onSelect = { routeId, positionMs, playWhenReady, onComplete ->
            viewModel.switchPlaybackRoute(routeId, positionMs, playWhenReady, onComplete)
        },
        onReload = { positionMs, playWhenReady ->
            viewModel.switchPlaybackRoute(state.activeRouteId, positionMs, playWhenReady, {}, forceReload = true)
        },
    )
    // With no state error, a present but unsupported source shows a fixed message about the disc
    // format, and retry asks the view model to resume the item.
    if (playbackSource == null || !shouldTryMedia3Video(selectedItem, playbackSource)) {
        BackHandler(onBack = viewModel::closePlayer)
        HDSkyTheme(darkTheme = true) {
            EmbyPlayerLaunchScreen(
                item = selectedItem,
                onClose = viewModel::closePlayer,
                error = state.error ?: playbackSource?.let { "当前内置播放器不支持此原盘格式，请选择其他可播放版本" },
                onRetry = { viewModel.resumeItem(selectedItem) },
            )
        }
        return
    }

    // The position starts from state.resumePositionMs and is replaced only when the item, session,
    // URL or disc stream URL changes. Example: if the player reports 90000 ms and a reload bumps
    // the nonce, the recreated player starts at 90000 instead of the original resume point.
    val switchPositionMs = remember(
        selectedItem.id,
        playbackSource.playSessionId,
        playbackSource.url,
        playbackSource.discIndex?.streamUrl,
    ) {
        mutableStateOf(state.resumePositionMs)
    }

    // A new playbackReloadNonce discards the whole player subtree and builds it again from the
    // current source.
    key(state.playbackReloadNonce) {
        HDSkyTheme(darkTheme = true) {
            EmbyHdrTestPlayer(
                item = selectedItem,
                source = playbackSource,
                resumePositionMs = switchPositionMs.value,
                episodeSeasons = playbackPickerSeasons(state.playbackSeasons, state.selectedItem?.id.orEmpty()),
                preferences = state.playerPreferences,
                contentPreference = state.contentPlaybackPreference,
                initiallyPaused = state.playbackStartPaused,
                routeControls = routeControls,
                inPictureInPictureMode = inPictureInPictureMode,
                playbackCommandNonce = playbackCommandNonce,
                pendingPlaybackCommand = pendingPlaybackCommand,
                onConsumePlaybackCommand = onConsumePlaybackCommand,
                onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged,
                onPlaybackSessionChanged = onPlaybackSessionChanged,
                onPlaybackEvent = viewModel::handlePlaybackEvent,
                onVersionFailure = viewModel::handleVersionFailure,
                onPositionChanged = { switchPositionMs.value = it },
                onUpdatePlayerPreferences = viewModel::updatePlayerPreferences,
                onSelectEpisode = viewModel::playEpisode,
                onSelectPlaybackVariant = viewModel::selectPlaybackVariant,
                onSaveContentPreference = { viewModel.updateContentPlaybackPreference(selectedItem.id, it) },
                onEnterPictureInPicture = onEnterPictureInPicture,
                onClaimSilverDrop = { request -> api.claimEmbySilverDrop(request).also { if (it.claimed && it.amount > 0L) onSilverDropClaimed() } },
                onPlaybackFailure = { failure ->
                    if (playbackSource.isNativeIso) {
                        // Setting this makes isoPreparing true on the next composition, which
                        // swaps the player for the ISO retry and choice screen.
                        isoFailure.value = "内置原盘播放未能继续（${failure.reason}），可重试或使用外部播放器。"
                    } else {
                        // Failures of sources that are not native ISOs are left to the view model.
                        viewModel.handlePlaybackFailure(failure)
                    }
                },
                onClose = viewModel::closePlayer,
            )
        }
    }
}
