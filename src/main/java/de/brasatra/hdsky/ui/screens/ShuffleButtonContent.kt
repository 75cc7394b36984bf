/*
 * Fills the shuffle button row with an icon and a fixed label. Both are cyan when shuffle is on
 * and muted otherwise.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted

@Composable
private fun RowScope.ShuffleButtonContent(shuffleEnabled: Boolean) {
        // The icon has no contentDescription because the Text label in the same row names the
        // control.
        Icon(
            imageVector = Icons.Filled.Shuffle,
            contentDescription = null,
            tint = if (shuffleEnabled) HDSkyCyan else HDSkyMuted
        )
        // The 11sp size matches the repeat button label, which keeps the two toggle buttons alike.
        Text("随机", color = if (shuffleEnabled) HDSkyCyan else HDSkyMuted, fontSize = 11.sp)
    }
