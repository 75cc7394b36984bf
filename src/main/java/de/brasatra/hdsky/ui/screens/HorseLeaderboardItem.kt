/*
 * Renders a horse snapshot's leaderboard as a lazy list item by handing it to
 * HorseLeaderboardSection.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot

@Composable
fun LazyItemScope.HorseLeaderboardItem(horse: HorseSnapshot) {
    HorseLeaderboardSection(horse.leaderboard)
}
