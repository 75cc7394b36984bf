/*
 * Holds a RowScope composable lambda that draws a 15 dp reorder icon beside an 11 sp text, with no
 * tint or color set on either.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means it can only be invoked inside a row-like content slot, such as a
 * button's content.
 */
internal val gameLobbySortEditLabel: @Composable RowScope.() -> Unit = {
                Icon(Icons.Filled.Reorder, contentDescription = "编辑排序", modifier = Modifier.size(15.dp))
                Text("排序", fontSize = 11.sp)
            }
