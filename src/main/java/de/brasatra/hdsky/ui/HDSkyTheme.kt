/*
 * Defines the app's two colour sets and the theme that installs them. HDSkyTheme chooses the dark
 * or the light palette, publishes it through LocalHDSkyPalette and builds the matching Material
 * colour scheme. Material components and the HDSky* colour getters therefore read the same set.
 * The getters work only inside composition; outside any HDSkyTheme they fall back to the dark
 * palette. SectionCard, SectionTitle and StatusPill draw common screen pieces in those colours.
 * formatNumber formats with a fixed US locale, so the separator stays a comma whatever the device
 * language.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The app's named colours for one appearance; [HDSkyTheme] picks the dark or the light set. */
internal class HDSkyPalette(
    val background: Color,
    val panel: Color,
    val panelSoft: Color,
    val text: Color,
    val muted: Color,
    val cyan: Color,
    val gold: Color,
    val line: Color,
    val danger: Color,
    val mint: Color,
)

/**
 * Fixed dark colours. They are also the default value of LocalHDSkyPalette.
 */
internal val HDSkyDarkPalette = HDSkyPalette(
    background = Color(0xFF07141D),
    panel = Color(0xFF102534),
    panelSoft = Color(0xFF183447),
    text = Color(0xFFEAF5FA),
    muted = Color(0xFF93AAB8),
    cyan = Color(0xFF3FD2E4),
    gold = Color(0xFFF2C14E),
    line = Color(0xFF2A4A5E),
    danger = Color(0xFFFF6B7D),
    mint = Color(0xFF63DDB0),
)

/**
 * Every entry except gold comes from AppLightColors, so the palette agrees with the Material
 * scheme used in light mode. Gold has its own value here.
 */
internal val HDSkyLightPalette = HDSkyPalette(
    background = AppLightColors.background,
    panel = AppLightColors.surface,
    panelSoft = AppLightColors.surfaceVariant,
    text = AppLightColors.onSurface,
    muted = AppLightColors.onSurfaceVariant,
    cyan = AppLightColors.primary,
    gold = Color(0xFFB07A10),
    line = AppLightColors.outline,
    danger = AppLightColors.error,
    mint = AppLightColors.secondary,
)

/**
 * A static local does not track individual reads. A new palette recomposes everything under the
 * provider, which happens only when the appearance flips.
 */
internal val LocalHDSkyPalette = staticCompositionLocalOf { HDSkyDarkPalette }

/**
 * Each getter reads the palette from the nearest HDSkyTheme provider, so it can be called only
 * from composable code. A nested HDSkyTheme(darkTheme = true) gives its content the dark values.
 */
val HDSkyBackground: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.background
val HDSkyPanel: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.panel
val HDSkyPanelSoft: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.panelSoft
val HDSkyText: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.text
val HDSkyMuted: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.muted
val HDSkyCyan: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.cyan
val HDSkyGold: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.gold
val HDSkyLine: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.line
val HDSkyDanger: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.danger
val HDSkyMint: Color @Composable @ReadOnlyComposable get() = LocalHDSkyPalette.current.mint

/**
 * The app theme. [darkTheme] forces an appearance (the player is always dark); null follows the mode that
 * [AppearancePreference] keeps.
 */
@Composable
fun HDSkyTheme(darkTheme: Boolean? = null, content: @Composable () -> Unit) {
    // An explicit darkTheme wins over the saved appearance; null falls back to
    // rememberAppDarkMode.
    val dark = darkTheme ?: rememberAppDarkMode()
    val palette = if (dark) HDSkyDarkPalette else HDSkyLightPalette
    // In dark mode the palette roles are mapped onto Material slots: cyan to primary, mint to
    // secondary, panel to surface, panelSoft to surfaceVariant, muted to onSurfaceVariant.
    // Material widgets then match the HDSky* getters.
    val colors = if (dark) {
        darkColorScheme(
            primary = palette.cyan,
            secondary = palette.mint,
            background = palette.background,
            onBackground = palette.text,
            surface = palette.panel,
            onSurface = palette.text,
            surfaceVariant = palette.panelSoft,
            onSurfaceVariant = palette.muted,
            error = palette.danger,
            outline = palette.line,
        )
    } else {
        // The light palette was built from these same colours, so no separate mapping is needed
        // here.
        AppLightColors
    }
    // The palette provider wraps MaterialTheme, so content sees both the palette and the colour
    // scheme.
    CompositionLocalProvider(LocalHDSkyPalette provides palette) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** A rounded panel that groups one section of a screen. */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 22.dp,
    tinted: Color = HDSkyPanel,
    content: @Composable ColumnScope.() -> Unit,
) {
    // tinted defaults to HDSkyPanel, read when the card is composed, so the default follows the
    // current theme.
    Surface(modifier = modifier, shape = RoundedCornerShape(cornerRadius), color = tinted) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** A section heading with a muted subtitle and an optional value at the end. */
@Composable
fun SectionTitle(title: String, subtitle: String, value: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the titles all the remaining width and pushes the optional value to the
        // end edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(subtitle, color = HDSkyMuted, fontSize = 12.sp)
        }
        if (value != null) Text(value, color = HDSkyCyan, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** A small rounded label in the given tint. */
@Composable
fun StatusPill(text: String, tint: Color) {
    // The background is the tint at 16% alpha and the text is the full tint.
    // RoundedCornerShape(50) means 50 percent corners, which gives fully round ends.
    Text(
        text,
        modifier = Modifier
            .background(tint.copy(alpha = 0.16f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Whole amounts with thousands separators: 12345 gives "12,345". */
fun formatNumber(value: Long): String = String.format(Locale.US, "%,d", value)
