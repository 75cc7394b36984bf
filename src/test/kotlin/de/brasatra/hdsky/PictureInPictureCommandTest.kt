/*
 * Checks two picture-in-picture rules: the receiver turns its toggle broadcast into a
 * TOGGLE_PLAYBACK command on PlaybackCommandBus, and shouldClosePlaybackOnPictureInPictureExit is
 * true only for a pending exit while the window is out of PiP, not started and not changing
 * configuration.
 */
package de.brasatra.hdsky

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureInPictureCommandTest {
    @Test
    fun pipActionReachesThePlayerAsToggleCommand() = runBlocking {
        // UNDISPATCHED runs the collector in this thread up to its first suspension, so it is
        // subscribed before onReceive emits.
        val next = async(start = CoroutineStart.UNDISPATCHED) { PlaybackCommandBus.commands.first() }
        PictureInPictureActionReceiver().onReceive(
            ApplicationProvider.getApplicationContext<Context>(),
            Intent(PictureInPictureActionReceiver.ACTION_TOGGLE_PLAYBACK),
        )
        // The five-second timeout turns a command that never arrives into a failure instead of a
        // hang.
        assertEquals(PlaybackCommand.TOGGLE_PLAYBACK, withTimeout(5_000) { next.await() }.command)
    }

    @Test
    fun onlyADismissedPipWindowClosesPlayback() {
        // The only true case: exit pending, out of PiP, not started again and no configuration
        // change.
        assertTrue(shouldClosePlaybackOnPictureInPictureExit(true, isInPictureInPicture = false, isStarted = false, isChangingConfigurations = false))
        // Expanded back to full screen (started again), still in PiP, a rotation, or no pending exit: playback stays.
        assertFalse(shouldClosePlaybackOnPictureInPictureExit(true, isInPictureInPicture = false, isStarted = true, isChangingConfigurations = false))
        assertFalse(shouldClosePlaybackOnPictureInPictureExit(true, isInPictureInPicture = true, isStarted = false, isChangingConfigurations = false))
        assertFalse(shouldClosePlaybackOnPictureInPictureExit(true, isInPictureInPicture = false, isStarted = false, isChangingConfigurations = true))
        assertFalse(shouldClosePlaybackOnPictureInPictureExit(false, isInPictureInPicture = false, isStarted = false, isChangingConfigurations = false))
    }
}
