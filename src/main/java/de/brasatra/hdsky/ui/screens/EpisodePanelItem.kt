/*
 * Renders one lazy-list entry holding a season's episode panel, passing the resume entry and page
 * callback straight through.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason

internal class EpisodePanelItem(
    private val season: EmbySeason,
    private val resume: EmbyHistoryEntry?,
    private val onEpisodePage: Function1<Int, Unit>,
    private val onOpenItem: Function1<EmbyMediaItem, Unit>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each opened episode is copied with explicitVersionSelection set to true before reaching
        // onOpenItem.
        EmbyEpisodePanel(season, resume, onEpisodePage) { item -> onOpenItem(item.copy(explicitVersionSelection = true)) }
    }
}
