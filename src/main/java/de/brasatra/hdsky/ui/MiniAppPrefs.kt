/*
 * Keeps the mini app overlay's settings in one "mini_app" preferences file, opened through the
 * application context, and supplies its drag gestures and small labels. Each loader falls back to
 * a default: the GAMES section, ZHAJINHUA, NaN panel geometry or 0.92 opacity. Stored enum names
 * that are missing or match no constant also fall back. Every save uses apply, so the write
 * reaches disk asynchronously. The gesture helpers only report pixel deltas; callers move or
 * resize the panel and persist the result through saveMiniAppPanelLayout.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.GameKind

/** The mini app's top-level sections. */
enum class MiniAppSection { GAMES, CHAT }

private const val MINI_APP_PREFS = "mini_app"

private fun Context.miniAppPrefs() = applicationContext.getSharedPreferences(MINI_APP_PREFS, Context.MODE_PRIVATE)

/**
 * With no stored value, !! throws; an unknown name makes valueOf throw. runCatching turns both
 * failures into GAMES.
 */
fun loadMiniAppSection(context: Context): MiniAppSection =
    runCatching { MiniAppSection.valueOf(context.miniAppPrefs().getString("section", null)!!) }
        .getOrDefault(MiniAppSection.GAMES)

fun saveMiniAppSection(context: Context, section: MiniAppSection) {
    context.miniAppPrefs().edit().putString("section", section.name).apply()
}

// Panel position and size in dp; NaN means not yet placed, which the overlay treats as its default.
fun loadMiniAppPanelX(context: Context): Float = context.miniAppPrefs().getFloat("panel_x", Float.NaN)
fun loadMiniAppPanelY(context: Context): Float = context.miniAppPrefs().getFloat("panel_y", Float.NaN)
fun loadMiniAppPanelWidth(context: Context): Float = context.miniAppPrefs().getFloat("panel_width", Float.NaN)
fun loadMiniAppPanelHeight(context: Context): Float = context.miniAppPrefs().getFloat("panel_height", Float.NaN)

/**
 * All four values are written in one edit, so a later load never mixes an old position with a new
 * size.
 */
fun saveMiniAppPanelLayout(context: Context, x: Float, y: Float, width: Float, height: Float) {
    context.miniAppPrefs().edit()
        .putFloat("panel_x", x)
        .putFloat("panel_y", y)
        .putFloat("panel_width", width)
        .putFloat("panel_height", height)
        .apply()
}

/**
 * Same fallback as the section: a missing or unknown game name gives ZHAJINHUA.
 */
fun loadMiniAppGame(context: Context): GameKind =
    runCatching { GameKind.valueOf(context.miniAppPrefs().getString("game", null)!!) }
        .getOrDefault(GameKind.ZHAJINHUA)

fun saveMiniAppGame(context: Context, game: GameKind) {
    context.miniAppPrefs().edit().putString("game", game.name).apply()
}

/**
 * key is chosen by the caller. The "opened_" prefix keeps these flags apart from the other keys in
 * the file.
 */
fun hasMiniAppOpenedBefore(context: Context, key: String): Boolean =
    context.miniAppPrefs().getBoolean("opened_$key", false)

fun markMiniAppOpened(context: Context, key: String) {
    context.miniAppPrefs().edit().putBoolean("opened_$key", true).apply()
}

/** Panel opacity, 0.45..1 (the panels floor it at 0.45). */
fun loadMiniAppOpacity(context: Context): Float =
    context.miniAppPrefs().getFloat("opacity", 0.92f).takeIf { it.isFinite() }?.coerceIn(0.45f, 1f) ?: 0.92f

/**
 * The value is clamped on save as well as on load: 0.3 is stored as 0.45, and 1.4 as 1.
 */
fun saveMiniAppOpacity(context: Context, value: Float) {
    context.miniAppPrefs().edit().putFloat("opacity", value.coerceIn(0.45f, 1f)).apply()
}

@JvmName("saveMiniAppOpacityOn")
fun Context.saveMiniAppOpacity(value: Float) = saveMiniAppOpacity(this, value)

/** Pixel deltas of a drag on the panel's title. */
suspend fun PointerInputScope.miniAppPanelMoveGesture(onMoveWindow: (Float, Float) -> Unit) {
    // Consuming each change stops enclosing handlers from reacting to the same drag. drag is the
    // delta since the previous event, not the total distance from the start.
    detectDragGestures { change, drag ->
        change.consume()
        onMoveWindow(drag.x, drag.y)
    }
}

/** Pixel deltas of a drag on the panel's resize corner. */
suspend fun PointerInputScope.miniAppPanelResizeGesture(onResizeWindow: (Float, Float) -> Unit) {
    // Same structure as the move gesture. The caller decides how the width and height deltas
    // change the panel.
    detectDragGestures { change, drag ->
        change.consume()
        onResizeWindow(drag.x, drag.y)
    }
}

@Composable
internal fun miniBubbleLabel() {
    // The label fills its box and is centred, so the parent's size and shape decide where "HD"
    // sits.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("HD", color = HDSkyBackground, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
internal fun hidePermanentlyLabel() {
    // maxLines = 1 keeps the button labels on a single line when the panel is narrow.
    Text("不再显示", maxLines = 1, style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun closeLabel() {
    Text("收起", maxLines = 1, style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun openChatLabel() {
    Text("打开完整页面", maxLines = 1, style = MaterialTheme.typography.labelSmall)
}
