/*
 * Label for a game card button in a row slot: "进入" for table games, otherwise "开始", in the
 * background colour at 12 sp.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyBackground

private class LobbyGameCardLabel(
    private val tableGame: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        Text(if (tableGame) "进入" else "开始", color = HDSkyBackground, fontSize = 12.sp)
    }
}
