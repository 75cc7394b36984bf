/*
 * Shows the horse's revive cost as one text line, with a fixed label before the number from
 * formatNumber.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.formatNumber

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
internal fun RowScope.HorseCareReviveCostText(horse: HorseSnapshot) {
    Text("复活 · ${formatNumber(horse.horse.reviveCost)}", color = HDSkyText)
}
