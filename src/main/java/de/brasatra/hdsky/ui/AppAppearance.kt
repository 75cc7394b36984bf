/*
 * Stores the app's appearance choice and turns it into a dark-mode flag and a settings control.
 * The choice is a string, "dark", "light" or "system", kept under the key "mode" in the private
 * "appearance" SharedPreferences. rememberAppearanceMode reads it into Compose state and registers
 * a listener so every caller recomposes after a write. rememberAppDarkMode maps the string to a
 * Boolean, and AppearancePreference shows a three-segment toggle that writes through the same
 * setter.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val AppLightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF176979),
    onPrimary = Color.White,
    secondary = Color(0xFF246957),
    background = Color(0xFFEDF3F7),
    onBackground = Color(0xFF102C3B),
    surface = Color(0xFFF7FAFC),
    onSurface = Color(0xFF102C3B),
    surfaceVariant = Color(0xFFE1ECF2),
    onSurfaceVariant = Color(0xFF486572),
    error = Color(0xFFAF3244),
    outline = Color(0xFFABC2CF),
)

@Composable
fun rememberAppearanceMode(): Pair<String, (String) -> Unit> {
    val context = LocalContext.current
    // Keyed on context, so the preferences object is fetched again only when the context changes.
    val prefs = remember(context) { context.getSharedPreferences("appearance", Context.MODE_PRIVATE) }
    // A missing key yields the "system" default, and the elvis operator covers the nullable return
    // type.
    val mode = remember { mutableStateOf(prefs.getString("mode", "system") ?: "system") }
    DisposableEffect(prefs) {
        // Keeps the state in sync when the mode is changed elsewhere
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "mode") {
                mode.value = prefs.getString("mode", "system") ?: "system"
            }
        }
        // The listener is held by this effect and removed on disposal, because SharedPreferences
        // keeps listeners only weakly.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The setter uses apply(), which writes to disk asynchronously. The change reaches the
    // returned state through the listener rather than by setting it directly.
    return mode.value to { value -> prefs.edit().putString("mode", value).apply() }
}

@Composable
fun rememberAppDarkMode(): Boolean {
    val (mode, _) = rememberAppearanceMode()
    // Only the exact strings "dark" and "light" force a theme. "system" and any other stored value
    // follow the device setting.
    return when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}

@Composable
fun AppearancePreference() {
    val (mode, setMode) = rememberAppearanceMode()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = HDSkyPanel,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("界面外观", color = HDSkyText, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text("保存于本机", color = HDSkyMuted, fontSize = 12.sp)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .background(HDSkyPanelSoft, RoundedCornerShape(50))
                    .padding(3.dp),
            ) {
                // Each pair maps the stored value to its label, and only the value is compared
                // with mode. A stored value outside these three highlights no segment.
                listOf("dark" to "深色", "light" to "明亮", "system" to "跟随系统").forEach { (value, label) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .background(if (mode == value) HDSkyText.copy(alpha = 0.22f) else Color.Transparent)
                            .selectable(
                                selected = mode == value,
                                role = Role.Tab,
                                onClick = { setMode(value) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = HDSkyText,
                            fontSize = 13.sp,
                            fontWeight = if (mode == value) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
            // This footnote explains the third option, which resolves through isSystemInDarkTheme.
            Text("跟随系统将随 Android 的外观设置自动切换。", color = HDSkyMuted, fontSize = 11.sp)
        }
    }
}
