/*
 * Two effects tie window state to the player's time on screen. One hides the system bars, which
 * the user can bring back briefly with a swipe. The other sets or clears the keep-screen-on flag.
 * Both undo their change in onDispose, so leaving the composition, or a change of their keys,
 * restores the window.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides the system bars while the player is shown and restores them afterwards. */
@Composable
fun EmbyPlayerFullscreenEffect(activity: Activity?) {
    // Keyed on activity, so a new activity gets its bars hidden and the old one gets them shown
    // again through onDispose. A null activity makes every step a no-op.
    DisposableEffect(activity) {
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}

/** Keeps the screen on while keepScreenOn holds. */
@Composable
fun EmbyPlayerWindowEffects(activity: Activity?, keepScreenOn: Boolean) {
    // Keyed on both arguments, so toggling keepScreenOn disposes the old effect, which clears the
    // flag, and then applies the new value. With false, the flag is cleared explicitly as well.
    DisposableEffect(activity, keepScreenOn) {
        val window = activity?.window
        if (keepScreenOn) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
