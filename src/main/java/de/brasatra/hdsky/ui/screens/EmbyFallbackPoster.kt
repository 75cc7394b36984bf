package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft

/** Placeholder under a poster that has not loaded (or has none): a series or movie glyph. */
@Composable
internal fun EmbyFallbackPoster(type: String, modifier: Modifier = Modifier) {
    val series = type.equals("Series", ignoreCase = true) || type.equals("Episode", ignoreCase = true)
    Box(modifier.background(HDSkyPanelSoft), contentAlignment = Alignment.Center) {
        Icon(if (series) Icons.Filled.Tv else Icons.Filled.Movie, contentDescription = null, tint = HDSkyMuted, modifier = Modifier.size(28.dp))
    }
}

/** Poster width of the home rows: about three and a third posters across the screen. */
@Composable
internal fun rememberPosterWidth(): Dp {
    val screenWidth = LocalConfiguration.current.screenWidthDp
    return remember(screenWidth) { (screenWidth / 3.3f).dp.coerceIn(96.dp, 150.dp) }
}
