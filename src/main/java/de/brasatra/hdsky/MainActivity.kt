/*
 * Hosts the Compose portal UI and connects it to Android system features: picture-in-picture, the
 * playback media session, the draw-over-apps overlay, notification permission and intents opened
 * from notifications. onCreate turns flows from the view model and the command bus into Compose
 * state that PortalApp reads, and gives PortalApp callbacks that lead back into this activity.
 * Picture-in-picture is tracked with a request flag, set on entry and cleared on any mode change,
 * and an exit flag, set when the window leaves PiP. A delayed check turns the exit flag into
 * either closing the player or keeping it. Overlay permission requests set pending flags that
 * onResume acts on once the user returns from the settings screen.
 */
package de.brasatra.hdsky

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.DownloaderViewModel
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.PortalApp
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.update.ApplicationUpdateHost
import de.brasatra.hdsky.update.UpdateViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import de.brasatra.hdsky.diagnostics.ClientDiagnostics

class MainActivity : FragmentActivity() {
    private val viewModel: PortalViewModel by viewModels()
    private val embyViewModel: EmbyViewModel by viewModels()
    private val downloaderViewModel: DownloaderViewModel by viewModels()
    private val updateViewModel: UpdateViewModel by viewModels()
    /**
     * These fields are Compose state, so changing them recomposes PortalApp.
     * pictureInPicturePlaying picks the icon and labels of the PiP toggle action.
     */
    private var pictureInPictureMode by mutableStateOf(false)
    private var pictureInPicturePlaying by mutableStateOf(true)
    /**
     * Incremented once per bus command. With the default structural equality, assigning an event
     * equal to the previous one would not trigger recomposition, but the nonce change does.
     * PortalApp clears the event through onConsumePlaybackCommand.
     */
    private var playbackCommandNonce by mutableStateOf(0)
    private var pendingPlaybackCommand by mutableStateOf<PlaybackCommandEvent?>(null)
    /**
     * True from an enterPictureInPictureMode call until the mode-change callback arrives. It stops
     * onUserLeaveHint from asking again.
     */
    private var pictureInPictureRequestPending = false
    /**
     * Set when the window leaves PiP and read by the delayed dismissal check. onStart clears it.
     */
    private var pictureInPictureExitPending = false
    private var pictureInPictureExitJob: Job? = null
    private lateinit var mediaSessionController: PlaybackMediaSessionController
    /**
     * Chooses what onResume does after the overlay permission is granted: true means start the
     * overlay and minimize, false means only start it.
     */
    private var minimizeAfterOverlayPermission = false
    private var overlayPermissionPending = false
    /**
     * Set when the overlay was started by minimizing. Together with appWasBackgrounded it lets
     * onResume stop the overlay when the user comes back after the task was stopped.
     */
    private var overlayRunningFromMinimize = false
    private var appWasBackgrounded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // The uid is bound only while authenticated. A logged-out state that still holds an
            // account binds 0L.
            viewModel.state.collect { state ->
                ClientDiagnostics.bind(
                    uid = state.account?.hdskyUid?.takeIf { state.authenticated } ?: 0L
                )
            }
        }
        // Reads the real mode so the Compose state is correct if the activity is created while
        // already in PiP.
        pictureInPictureMode = isInPictureInPictureMode
        mediaSessionController = PlaybackMediaSessionController(this)
        lifecycleScope.launch {
            PlaybackCommandBus.commands.collect { event ->
                pendingPlaybackCommand = event
                playbackCommandNonce += 1
            }
        }
        setContent {
            HDSkyTheme {
                PortalApp(
                    viewModel = viewModel,
                    embyViewModel = embyViewModel,
                    downloaderViewModel = downloaderViewModel,
                    onOpenTelegram = ::openTelegram,
                    onRequestNotificationPermission = ::requestNotificationPermission,
                    inPictureInPictureMode = pictureInPictureMode,
                    playbackCommandNonce = playbackCommandNonce,
                    pendingPlaybackCommand = pendingPlaybackCommand,
                    onConsumePlaybackCommand = { pendingPlaybackCommand = null },
                    onEnterPictureInPicture = ::enterPlayerPictureInPicture,
                    onPictureInPicturePlayingChanged = ::updatePictureInPicturePlayingState,
                    onPlaybackSessionChanged = ::updatePlaybackSession,
                    onEnableSystemOverlay = ::enableSystemMiniApp,
                    onLongPressSystemOverlay = ::openSystemOverlayAndMinimize
                )
                ApplicationUpdateHost(model = updateViewModel)
            }
        }
        // Handles the launching intent. Later intents arrive through onNewIntent.
        handleNotificationIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Reaching STARTED again cancels any pending dismissal check.
        pictureInPictureExitPending = false
        pictureInPictureExitJob?.cancel()
        updateViewModel.checkAutomatically()
    }

    override fun onResume() {
        super.onResume()
        embyViewModel.onAppForegrounded()
        updateViewModel.resumeAfterInstallPermission()
        // Runs on every resume, so the service is started again whenever the user is authenticated
        // and notifications are allowed.
        if (viewModel.state.value.authenticated && notificationsPermissionGranted()) {
            GameTurnService.start(this)
        }
        // Covers the return from the overlay settings page. The permission is read again here
        // because the user may have declined it.
        if (overlayPermissionPending && Settings.canDrawOverlays(this)) {
            overlayPermissionPending = false
            if (minimizeAfterOverlayPermission) {
                minimizeAfterOverlayPermission = false
                overlayRunningFromMinimize = true
                MiniAppOverlayService.start(this)
                moveTaskToBack(true)
                // Returning here skips the stop check below. Otherwise a stale appWasBackgrounded
                // flag could stop the overlay that was just started.
                return
            } else {
                MiniAppOverlayService.start(this)
            }
        }
        if (overlayRunningFromMinimize && appWasBackgrounded) {
            overlayRunningFromMinimize = false
            appWasBackgrounded = false
            MiniAppOverlayService.stop(this)
        }
    }

    override fun onStop() {
        // Configuration changes such as rotation also stop the activity, but they are not reported
        // as going to the background.
        if (!isChangingConfigurations) {
            updateViewModel.onAppBackgrounded()
        }
        super.onStop()
        // After openSystemOverlayAndMinimize moves the task back, this marks the stop so that the
        // next onResume stops the overlay.
        if (overlayRunningFromMinimize) appWasBackgrounded = true
        // Closing the PiP window stops the activity. Rerunning the check restarts its delay, so it
        // sees the stopped lifecycle.
        if (pictureInPictureExitPending) checkPictureInPictureDismissal()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // Extras are checked in order: music, then game, then chat. A game intent with an unknown
        // game_kind or a round id of 0 or less falls through to the chat check.
        if (intent?.getBooleanExtra("open_music", false) == true) {
            viewModel.selectTab(AppTab.WATCH)
            return
        }
        if (intent?.getBooleanExtra("open_game", false) == true) {
            val gameKind = intent.getStringExtra("game_kind")
                ?.let { name -> GameKind.entries.firstOrNull { it.name == name } }
            val roundId = intent.getLongExtra("game_round_id", 0L)
            if (gameKind != null && roundId > 0L) {
                viewModel.selectGame(gameKind)
                viewModel.selectRound(gameKind, roundId, fromNotification = true)
                return
            }
        }
        if (intent?.getBooleanExtra("open_chat", false) == true) {
            viewModel.openChatFromNotification()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The previous value separates a real exit from a callback that reports false while PiP
        // was already off.
        val wasInPictureInPicture = pictureInPictureMode
        pictureInPictureMode = isInPictureInPictureMode
        // Any mode change ends a pending entry request, whether or not it succeeded.
        pictureInPictureRequestPending = false
        if (isInPictureInPictureMode) {
            pictureInPictureExitPending = false
            pictureInPictureExitJob?.cancel()
        } else if (wasInPictureInPicture) {
            pictureInPictureExitPending = true
            checkPictureInPictureDismissal()
        }
    }

    private fun checkPictureInPictureDismissal() {
        pictureInPictureExitJob?.cancel()
        // Cancelling first keeps only one check pending. onStop relaunches it.
        pictureInPictureExitJob = lifecycleScope.launch {
            // Let the lifecycle settle before deciding whether the PiP window was dismissed
            delay(750)
            val shouldClose = shouldClosePlaybackOnPictureInPictureExit(
                wasPictureInPictureRequested = pictureInPictureExitPending,
                isInPictureInPicture = isInPictureInPictureMode,
                isStarted = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
                isChangingConfigurations = isChangingConfigurations
            )
            // Cleared before acting so that a later onStop does not run the check again.
            pictureInPictureExitPending = false
            // Closing stops PiP playback, drops any queued command, clears the media session and
            // closes the player.
            if (shouldClose) {
                pictureInPicturePlaying = false
                pendingPlaybackCommand = null
                updatePlaybackSession(null)
                embyViewModel.closePlayer()
            }
        }
    }

    override fun onDestroy() {
        // The guard avoids an UninitializedPropertyAccessException if the activity is destroyed
        // before onCreate assigned the controller.
        if (::mediaSessionController.isInitialized) mediaSessionController.release()
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enters PiP automatically when the user leaves, for example with Home, while a selected
        // item has a playback source and no request is already pending.
        if (
            !isInPictureInPictureMode &&
            !pictureInPictureRequestPending &&
            embyViewModel.state.value.selectedItem != null &&
            embyViewModel.state.value.playbackSource != null
        ) {
            enterPlayerPictureInPicture()
        }
    }

    private fun openTelegram(link: String) {
        // Any failure to start the activity is swallowed, for example when no app handles the
        // link.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }

    private fun enableSystemMiniApp() {
        if (Settings.canDrawOverlays(this)) {
            MiniAppOverlayService.start(this)
        } else {
            // This path must not minimize after the grant, so it resets the flag that the
            // long-press path may have set.
            minimizeAfterOverlayPermission = false
            overlayPermissionPending = true
            // Opens the overlay permission page for this package. onResume starts the overlay once
            // the permission is granted.
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    private fun openSystemOverlayAndMinimize() {
        if (Settings.canDrawOverlays(this)) {
            overlayRunningFromMinimize = true
            MiniAppOverlayService.start(this)
            moveTaskToBack(true)
        } else {
            // Deferred version of the branch above: onResume starts the overlay, sets
            // overlayRunningFromMinimize and moves the task back.
            minimizeAfterOverlayPermission = true
            overlayPermissionPending = true
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity reaches
     * STARTED, which registerForActivityResult requires.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) GameTurnService.start(this)
        }

    private fun requestNotificationPermission() {
        // On Android 13 and later the permission is requested at runtime. Below 13 it is implied,
        // so the service starts directly.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (notificationsPermissionGranted()) {
            GameTurnService.start(this)
        }
    }

    private fun notificationsPermissionGranted(): Boolean {
        // Always true below Android 13.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun enterPlayerPictureInPicture() {
        if (isInPictureInPictureMode) return
        val params = pictureInPictureParams()
        // Set before the call because the mode-change callback clears it. It is reset when the
        // call returns false or throws.
        pictureInPictureRequestPending = true
        val entered = runCatching { enterPictureInPictureMode(params) }.getOrDefault(false)
        if (!entered) pictureInPictureRequestPending = false
    }

    private fun updatePictureInPicturePlayingState(isPlaying: Boolean) {
        // New params are pushed only while in PiP so the action icon swaps. Outside PiP, fresh
        // params are built at the next entry.
        pictureInPicturePlaying = isPlaying
        if (isInPictureInPictureMode) {
            runCatching { setPictureInPictureParams(pictureInPictureParams()) }
        }
    }

    private fun updatePlaybackSession(state: PlaybackSessionState?) {
        if (state == null) mediaSessionController.clear()
        else mediaSessionController.update(state)
    }

    private fun pictureInPictureParams(): PictureInPictureParams {
        // Fixed 16:9 aspect ratio and a single play/pause toggle action.
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(pictureInPictureToggleAction()))
            .build()
    }

    private fun pictureInPictureToggleAction(): RemoteAction {
        // Read once so the icon and both labels agree.
        val playing = pictureInPicturePlaying
        val intent = Intent(this, PictureInPictureActionReceiver::class.java).apply {
            action = "de.brasatra.hdsky.action.PIP_TOGGLE_PLAYBACK"
        }
        // A fixed request code with FLAG_UPDATE_CURRENT makes every rebuilt action reuse one
        // broadcast PendingIntent. FLAG_IMMUTABLE keeps it unchangeable by the receiver.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            PICTURE_IN_PICTURE_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // While playing, the action shows the pause icon and labels. While paused, it shows the
        // play icon and labels.
        return RemoteAction(
            Icon.createWithResource(
                this,
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
            ),
            if (playing) "暂停" else "播放",
            if (playing) "暂停播放" else "继续播放",
            pendingIntent
        )
    }

    companion object {
        private const val PICTURE_IN_PICTURE_REQUEST_CODE = 4101
    }
}
