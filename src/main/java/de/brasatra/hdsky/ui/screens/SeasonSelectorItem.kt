/*
 * Builds the season choices for a series, picks the one matching the current season and shows the
 * selector with an episode count. A selection sets the explicit flag before forwarding the id.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbyUiState

internal class SeasonSelectorItem(
    private val state: EmbyUiState,
    private val season: EmbySeason?,
    private val explicitSeason: MutableState<Boolean>,
    private val onSelectSeason: Function1<String, Unit>
) {
    @Composable
    fun LazyItemScope.Content() {
        val choices = seriesSeasonChoices(seasons = state.detailSeasons, current = season)
        // Choices are matched by index number rather than id, and a null current season matches
        // nothing.
        val activeSeason = choices.firstOrNull { season != null && it.indexNumber == season.indexNumber }
        var seasonId = activeSeason?.id
        // Without a current season or a matching choice, an empty id is passed.
        if (seasonId == null) {
            seasonId = ""
        }
        // Episodes count once per episode number, or per id when the number is unknown
        EmbySeasonSelector(choices, seasonId, season?.episodes?.distinctBy { if (it.indexNumber > 0) "e:" + it.indexNumber else it.id }?.size ?: 0) { id ->
            explicitSeason.value = true
            onSelectSeason(id)
        }
    }
}
