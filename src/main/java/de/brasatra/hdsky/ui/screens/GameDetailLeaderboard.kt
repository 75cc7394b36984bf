/*
 * A lazy list item that shows the leaderboard section from the given state's snapshot, always with
 * GameKind.LUCKY whatever game is selected.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.GameLeaderboardUiState

internal class GameDetailLeaderboard(
        private val leaderboardState: GameLeaderboardUiState,
) {
    @Composable
    operator fun invoke(
            scope: LazyItemScope,
    ) {
        GameLeaderboardSection(GameKind.LUCKY, leaderboardState.snapshot)
    }
}
