/*
 * Draws one selectable option as a fixed-width clickable card, with a title row that gains a check
 * icon when selected and an optional muted second line. The caller owns the selected state and
 * receives taps through onClick, and the card only reflects what it is given.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

/**
 * When enabled is false the Surface ignores taps, but the colors still follow selected, so a
 * disabled card can still look selected.
 */
@Composable
internal fun EmbyVersionCard(
    label: String,
    library: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Selection changes both fill and border. Selected cards get a translucent cyan tint and a
    // stronger cyan border, and the others get a faint panel fill with the plain line color.
    Surface(
        onClick = onClick,
        modifier = Modifier.width(230.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.13f) else HDSkyPanel.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, if (selected) HDSkyCyan.copy(alpha = 0.6f) else HDSkyLine),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f gives the label the remaining row width, so the icon stays at the
                // right edge and long labels wrap instead of pushing it out.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = HDSkyText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only selected cards carry this icon's screen-reader description, so the others
                // announce just their text.
                if (selected) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = "当前播放资源",
                        modifier = Modifier.size(20.dp),
                        tint = HDSkyCyan,
                    )
                }
            }
            // A blank or whitespace-only library string drops the second line entirely, so no
            // empty gap is left under the label.
            if (library.isNotBlank()) {
                Text(
                    text = library,
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
