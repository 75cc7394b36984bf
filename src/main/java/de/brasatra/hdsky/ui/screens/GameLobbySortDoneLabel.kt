/*
 * Stores a composable lambda with a RowScope receiver that draws a 15 dp check icon and then an 11
 * sp text, both tinted with HDSkyBackground.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground

/**
 * The icon's content description repeats the visible text, so screen readers announce the same
 * label that is shown.
 */
internal val gameLobbySortDoneLabel: @Composable RowScope.() -> Unit = {
                Icon(Icons.Filled.Check, contentDescription = "完成", modifier = Modifier.size(15.dp), tint = HDSkyBackground)
                Text("完成", color = HDSkyBackground, fontSize = 11.sp)
            }
