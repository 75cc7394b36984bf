package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import de.brasatra.hdsky.ui.rememberAppDarkMode

@Composable
fun EmbyHeroSystemBars(onHero: Boolean) {
    val context = LocalContext.current
    // Without an activity there is no window to style, so nothing is applied or restored.
    val activity = context.findActivity() ?: return
    val window = activity.window
    val insets = WindowCompat.getInsetsController(window, window.decorView)
    val dark = rememberAppDarkMode()

    // Restore the previous status bar appearance when this leaves the composition.
    DisposableEffect(activity) {
        // Captured once per activity, since the effect is keyed on it.
        val previous = insets.isAppearanceLightStatusBars
        onDispose { insets.isAppearanceLightStatusBars = previous }
    }

    // Reapplied after every successful recomposition, following changes to onHero or dark.
    SideEffect {
        // Dark status bar icons only off the hero and in light mode.
        insets.isAppearanceLightStatusBars = !onHero && !dark
    }
}
