/*
 * Draws one batch-action entry for a dropdown menu as a padded, rounded tile, and the danger flag
 * swaps both the label color and the tile background to the danger tint.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun BatchActionMenuItem(
    label: String,
    onClick: () -> Unit,
    leadingIcon: @Composable (() -> Unit)? = null,
    danger: Boolean = false,
) {
    // Modifier order matters here: padding comes first, so the clipped, tinted background is inset
    // by 6 dp and 2 dp from the menu edges, and clip comes before background so the fill takes the
    // 10 dp rounded corners.
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = if (danger) HDSkyDanger else HDSkyText,
            )
        },
        onClick = onClick,
        leadingIcon = leadingIcon,
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (danger) HDSkyDanger.copy(alpha = 0.14f) else HDSkyPanelSoft.copy(alpha = 0.82f)),
    )
}
