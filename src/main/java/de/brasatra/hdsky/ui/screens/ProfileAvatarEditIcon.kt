/*
 * Supplies a shared edit-pencil icon composable whose accessibility label says it changes the
 * avatar.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.HDSkyBackground

/**
 * The 5 dp padding insets the glyph inside its host container, and the HDSkyBackground tint draws
 * it in the background colour.
 */
internal val ProfileAvatarEditIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "更换头像",
        modifier = Modifier.padding(5.dp),
        tint = HDSkyBackground,
    )
}
