/*
 * Builds a configured ExoPlayer and watches the screen's lifecycle so playback can recover after a
 * real trip to the background. Media3ForegroundRecovery saves the position and play intent on
 * ON_STOP, except in picture-in-picture, and pauses. On ON_START it restores that intent and runs
 * a delayed two-stage health check. The check calls reload with a resume position when the player
 * is in error or idle. It also reloads when shouldReloadForegroundSession finds that a session
 * meant to play shows no decoded frame or has not advanced.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import de.brasatra.hdsky.media.Media3AudioDelayRegistry
import de.brasatra.hdsky.media.Media3ProfessionalRenderersFactory
import de.brasatra.hdsky.media.phonePlaybackLoadControl
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The software flag does two things: it asks the renderers factory to prefer software video, and
 * it replaces the codec selector with softwareVideoCodecSelector.
 */
internal fun buildMedia3RuntimePlayer(
    context: Context,
    software: Boolean,
    preferences: EmbyPlayerPreferences,
    disc: Boolean
): ExoPlayer {
    val renderersFactory = Media3ProfessionalRenderersFactory(
        context = context,
        preferSoftwareVideo = software,
        initialAudioDelayMs = preferences.audioDelayMs
    )
    if (software) {
        renderersFactory.setMediaCodecSelector(softwareVideoCodecSelector)
    }
    // Load control buffering is sized from the JVM heap limit, so devices with different memory
    // budgets buffer differently.
    val loadControl = phonePlaybackLoadControl(Runtime.getRuntime().maxMemory())

    val player = ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .build()

    Media3AudioDelayRegistry.register(player, renderersFactory.audioDelayController)
    if (disc) {
        // Disc playback seeks to the nearest keyframe instead of an exact position.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
    }
    // Stored rates outside 0.5–2 are clamped, so 3.0 plays at 2.0 and 0.25 plays at 0.5.
    player.setPlaybackSpeed(preferences.playbackRate.coerceIn(0.5f, 2f))
    return player
}

/**
 * The lambdas and flags are read through rememberUpdatedState, so the observer always sees current
 * values without being re-registered. The effect restarts only when player or lifecycle changes.
 */
@Composable
internal fun Media3ForegroundRecovery(
    player: ExoPlayer,
    activity: Activity?,
    pictureInPicture: Boolean,
    frameVisible: Boolean,
    checkpoint: (Long) -> Unit,
    reload: (Long, Boolean) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val scope = rememberCoroutineScope()
    val latestIsInPictureInPicture by rememberUpdatedState(pictureInPicture)
    val latestHasDecodedFrame by rememberUpdatedState(frameVisible)
    val currentCheckpoint by rememberUpdatedState(checkpoint)
    val currentReloadRequired by rememberUpdatedState(reload)
    DisposableEffect(player, lifecycle) {
        // These variables live only for one effect instance and carry data from ON_STOP to the
        // following ON_START; a new player or lifecycle starts them fresh.
        var pendingHealthCheck: Job? = null
        var wasInBackground = false
        var backgroundPositionMs = 0L
        var backgroundWantedPlayback = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Cancelling here stops a health check from an earlier resume from acting
                    // while the screen is stopped.
                    pendingHealthCheck?.cancel()
                    // PiP should keep rendering; a real background pause uses the resume checkpoint.
                    if (!wasInBackground && !latestIsInPictureInPicture && activity?.isInPictureInPictureMode != true) {
                        wasInBackground = true
                        backgroundPositionMs = player.currentPosition.coerceAtLeast(0L)
                        backgroundWantedPlayback = player.playWhenReady
                        currentCheckpoint(backgroundPositionMs)
                        player.pause()
                    }
                }

                Lifecycle.Event.ON_START -> {
                    if (wasInBackground) {
                        wasInBackground = false
                        pendingHealthCheck?.cancel()
                        pendingHealthCheck = scope.launch {
                            // A short settle window before judging the restored session.
                            delay(300L)
                            // A finished session is left alone, because reloading it would restart
                            // content that already ended.
                            if (player.playbackState == Player.STATE_ENDED) return@launch
                            if (player.playerError != null || player.playbackState == Player.STATE_IDLE) {
                                // An errored or idle player reloads from the saved background
                                // position with the play intent it had before leaving.
                                currentReloadRequired(backgroundPositionMs, backgroundWantedPlayback)
                                return@launch
                            }
                            // Preserve the paused state the user had manually chosen before leaving.
                            if (backgroundWantedPlayback) player.play() else player.pause()
                            val healthyPositionMs = player.currentPosition
                            // Progress is measured against the position sampled right after
                            // resuming; with a baseline of 10000 ms, the position must pass 10100
                            // ms within these 4 s.
                            delay(4000L)
                            // If the screen was stopped again during the wait, that stop already
                            // saved a newer checkpoint, so this check gives up.
                            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launch
                            // Re-read live state after the wait.
                            if (latestIsInPictureInPicture) return@launch
                            val reloadRequired = shouldReloadForegroundSession(
                                ended = player.playbackState == Player.STATE_ENDED,
                                wantsPlay = backgroundWantedPlayback && player.playWhenReady,
                                healthy = player.playerError == null &&
                                    player.playbackState != Player.STATE_IDLE,
                                frameVisible = latestHasDecodedFrame,
                                advanced = player.currentPosition > healthyPositionMs + 100L
                            )
                            if (reloadRequired) {
                                // The reload position never moves earlier than where the player
                                // was when it went to the background.
                                currentReloadRequired(
                                    player.currentPosition.coerceAtLeast(backgroundPositionMs),
                                    player.playWhenReady
                                )
                            }
                        }
                    }
                }

                Lifecycle.Event.ON_DESTROY -> pendingHealthCheck?.cancel()

                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Disposal cancels any pending check and unregisters the observer, so a replaced player is
        // not paused or reloaded later.
        onDispose {
            pendingHealthCheck?.cancel()
            lifecycle.removeObserver(observer)
        }
    }
}

/**
 * An ended session never reloads, and an unhealthy one always does. A healthy player reloads only
 * if it should be playing and either shows no frame or has not advanced. For example, healthy,
 * wantsPlay, frame visible and not advanced gives true, while the same state with wantsPlay false
 * gives false.
 */
fun shouldReloadForegroundSession(
    ended: Boolean,
    wantsPlay: Boolean,
    healthy: Boolean,
    frameVisible: Boolean,
    advanced: Boolean
): Boolean =
    // A deliberately paused player legitimately stops advancing. Do not discard that user choice
    // as a dead surface on foreground return; explicitly blank or error states still reload.
    !ended && (!healthy || (wantsPlay && (!frameVisible || !advanced)))
