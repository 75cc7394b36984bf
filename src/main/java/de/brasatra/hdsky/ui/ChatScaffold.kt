package de.brasatra.hdsky.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.Window
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import de.brasatra.hdsky.ui.screens.ChatBackground

/** unwrap Compose themed [ContextWrapper] wrapper bis zum Activity */
private fun Context.chatActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.chatActivity()
    else -> null
}

/**
 * Scaffold fuer Chat-Bildschirme: optionaler ChatBackground, transparenter Container und
 * Edge-to-Edge hinter Status- und Navigationbar, solange `chat` oder `watch` gesetzt ist.
 * Beim Verlassen werden decorFitsSystemWindows, Statusbar-Farbe, Glyphen-Helligkeit und
 * Kontrast wiederhergestellt.
 */
@Composable
fun ChatScaffold(
    chat: Boolean,
    topBar: @Composable () -> Unit,
    bottomBar: @Composable (WindowInsets) -> Unit,
    /**
     * Watch-Modus: Statusbar immer transparent mit hellen Glyphen, keine contentWindowInsets.
     */
    watch: Boolean = false,
    content: @Composable (PaddingValues) -> Unit,
) {
    val context = LocalContext.current
    // Without an Activity in the wrapper chain this is null, and every window change below is
    // skipped.
    val activity = context.chatActivity()
    val hostWindow: Window? = activity?.window
    val appDark = rememberAppDarkMode()
    // Edge-to-Edge auch im Watch-Modus, ohne `chat`.
    val draw = chat || watch

    // Watch-Modus: Statusbar bei jeder Recomposition transparent mit hellen Glyphen halten.
    SideEffect {
        // This runs after every recomposition, so watch keeps its transparent bar and light glyphs
        // even if something else overwrote them.
        if (watch) hostWindow?.run {
            @Suppress("DEPRECATION") statusBarColor = Color.Transparent.toArgb()
            WindowCompat.getInsetsController(this, decorView).isAppearanceLightStatusBars = false
        }
    }

    // A change of any key disposes first, restoring the saved values, then captures and applies
    // them again.
    DisposableEffect(draw, watch, hostWindow, appDark) {
        val oldColor = hostWindow?.let {
            @Suppress("DEPRECATION") it.statusBarColor
        }
        val ctrl = hostWindow?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val oldLight = ctrl?.isAppearanceLightStatusBars
        // The contrast flag exists only from API 29; below that it stays null and is never
        // restored.
        val oldContrast = if (Build.VERSION.SDK_INT >= 29) {
            hostWindow?.isStatusBarContrastEnforced
        } else null
        if (draw) {
            // Edge-to-Edge: hinter Status- und Navigationbar zeichnen
            hostWindow?.let {
                WindowCompat.setDecorFitsSystemWindows(it, false)
                @Suppress("DEPRECATION") it.statusBarColor = Color.Transparent.toArgb()
                // Dunkle Glyphen nur im hellen Theme ohne `watch`, sonst helle Glyphen.
                ctrl?.isAppearanceLightStatusBars = !watch && !appDark
                if (Build.VERSION.SDK_INT >= 29) it.isStatusBarContrastEnforced = false
            }
        }
        onDispose {
            // Only when draw was true, since nothing was changed otherwise.
            if (draw) hostWindow?.let {
                // This always sets true rather than the earlier value.
                WindowCompat.setDecorFitsSystemWindows(it, true)
                oldColor?.let { c ->
                    @Suppress("DEPRECATION") it.statusBarColor = c
                }
                oldLight?.let { l -> ctrl?.isAppearanceLightStatusBars = l }
                if (Build.VERSION.SDK_INT >= 29 && oldContrast != null) it.isStatusBarContrastEnforced = oldContrast
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // In watch mode without chat there is no background, only the transparent container.
        if (chat) ChatBackground(Modifier.matchParentSize()) {}
        // Im Watch-Modus keine contentWindowInsets.
        val contentInsets = if (watch) WindowInsets(0) else ScaffoldDefaults.contentWindowInsets
        Scaffold(
            topBar = topBar,
            // Bei Edge-to-Edge bekommt die bottomBar die Navigationbar-Insets, sonst keine.
            bottomBar = { bottomBar(if (draw) NavigationBarDefaults.windowInsets else WindowInsets(0)) },
            // Transparenter Container, damit der ChatBackground sichtbar bleibt.
            containerColor = Color.Transparent,
            contentWindowInsets = contentInsets,
            content = content,
        )
    }
}
