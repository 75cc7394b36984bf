/*
 * Stores a RowScope composable lambda that lays out a restore icon and an 11 sp text, both in the
 * HDSkyMuted color.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted

/**
 * The icon is 16 dp, one larger than the 15 dp icons of the other sort labels, while the 11 sp
 * text matches theirs.
 */
internal val gameLobbySortResetLabel: @Composable RowScope.() -> Unit = {
                Icon(Icons.Filled.Restore, contentDescription = "恢复默认", modifier = Modifier.size(16.dp), tint = HDSkyMuted)
                Text("默认", color = HDSkyMuted, fontSize = 11.sp)
            }
