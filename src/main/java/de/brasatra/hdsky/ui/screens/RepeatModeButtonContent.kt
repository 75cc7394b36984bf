/*
 * Fills the repeat button row with an icon and a small label. Both are muted when repeat is OFF
 * and cyan for any other mode.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

/**
 * Only OFF counts as inactive, so every other enum value, including any added later, shows
 * highlighted without changes here.
 */
@Composable
internal fun RowScope.RepeatModeButtonContent(repeatMode: EmbyMusicRepeatMode) {
        Icon(
            imageVector = Icons.Filled.Repeat,
            contentDescription = null,
            tint = if (repeatMode == EmbyMusicRepeatMode.OFF) HDSkyMuted else HDSkyCyan
        )
        // The label comes from repeatModeLabel, and its color test must match the icon tint above
        // so the two stay in step.
        Text(
            text = repeatModeLabel(repeatMode),
            color = if (repeatMode == EmbyMusicRepeatMode.OFF) HDSkyMuted else HDSkyCyan,
            fontSize = 11.sp
        )
    }
