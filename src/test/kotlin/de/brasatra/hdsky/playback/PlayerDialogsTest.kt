/*
 * Renders three player dialogs under Robolectric in the dark app theme. Each test finds nodes by
 * their visible text, clicks them, and checks what the dialog passes to its save callback or shows
 * on screen. The callback argument is captured in a local variable.
 */
package de.brasatra.hdsky.playback

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.model.EmbyRuntimePlaybackStats
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.screens.PlaybackCacheSettingsDialog
import de.brasatra.hdsky.ui.screens.PlayerMediaInfoDialog
import de.brasatra.hdsky.ui.screens.PlayerSettingsDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's settings, cache settings and media info dialogs. */
@RunWith(RobolectricTestRunner::class)
class PlayerDialogsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun subtitleAndCacheSettingsAreSavedOnlyWithSave() {
        // Stays null unless the save callback runs, so a dialog that never saves fails the
        // equality check below.
        var saved: EmbyPlayerPreferences? = null
        compose.setContent { HDSkyTheme(darkTheme = true) { PlayerSettingsDialog(EmbyPlayerPreferences(), { saved = it }, null, {}) } }
        compose.onNodeWithText("字幕半透明背景").assertExists()
        // Switches in panel order: subtitle background, HDR subtitle auto, frame rate, skip intro, next episode.
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
        // Scrolls before clicking so the button is reached even when it lies below the visible
        // part of the panel.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitForIdle()
        // Only autoSkipIntro differs from the defaults, so the toggled switch must have changed
        // that field alone.
        assertEquals(EmbyPlayerPreferences(autoSkipIntro = true), saved)
    }

    @Test
    fun cacheDialogSavesTheSwitchedCache() {
        var saved: EmbyPlayerPreferences? = null
        // The dialog is expected to show and save 640 MB, although 700 is passed in.
        compose.setContent { HDSkyTheme(darkTheme = true) { PlaybackCacheSettingsDialog(EmbyPlayerPreferences(playbackCacheSizeMb = 700), { saved = it }, {}) } }
        compose.onNodeWithText("640 MB").assertExists()
        compose.onNodeWithText("Manual").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals(EmbyPlayerPreferences(playbackCacheSizeMb = 640, selectionMode = "manual"), saved)
    }

    @Test
    fun mediaInfoShowsStreamAndRuntimeStats() {
        // One HEVC video stream of 3840 by 2160 at 25,000,000 bit/s; the labels checked below are
        // derived from these numbers.
        val source = EmbyPlaybackSource(
            "u", "p", "m", method = EmbyPlayMethod.DIRECT_PLAY, selectedVariantName = "2160p HDR",
            streams = listOf(EmbyMediaStreamInfo(type = "Video", codec = "hevc", displayTitle = "4K HEVC", width = 3840, height = 2160, bitrate = 25_000_000)),
        )
        compose.setContent {
            HDSkyTheme(darkTheme = true) {
                PlayerMediaInfoDialog(source, EmbyDevicePlaybackCapabilities(), EmbyRuntimePlaybackStats(networkBitrate = 12_345_678, droppedVideoFrames = 7, startupTimeMs = 850), false, "Media3 系统音频链路", onDismiss = {})
            }
        }
        // Both rates are divided by one million: 25,000,000 bit/s is expected as 25.0 Mbps and
        // 12,345,678 bit/s as 12.35 Mbps. The values 850 and 7 appear as they are.
        listOf("片源：2160p HDR", "4K HEVC", "3840×2160", "25.0 Mbps", "12.35 Mbps", "850 ms", "7").forEach {
            // onNodeWithText matches the whole text and needs exactly one node, so each value must
            // sit alone in a single node.
            compose.onNodeWithText(it).assertExists()
        }
    }
}
