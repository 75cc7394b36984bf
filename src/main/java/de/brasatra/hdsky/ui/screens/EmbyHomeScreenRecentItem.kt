/*
 * Draws one history entry as a lazy list item. The entry is picked by index from the list captured
 * at construction. Each of the card's four actions passes that entry's media item to its own
 * callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Item-Inhalt der Recent-Liste: zeigt den Eintrag am Index als
 * Landscape-Card und reicht dessen Media-Item an die Callbacks weiter.
 */
internal class EmbyHomeScreenRecentItem(
    private val items: List<EmbyHistoryEntry>,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val onRecentDetails: (EmbyMediaItem) -> Unit,
    private val onRestartItem: (EmbyMediaItem) -> Unit,
    private val onRemoveRecent: (EmbyMediaItem) -> Unit,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, so the lazy list must be sized from this same list.
        val entry = items[index]
        // A plain click resumes playback; details, restart and remove are separate actions on the
        // card.
        RecentLandscapeCard(
            entry = entry,
            onClick = { onResumeItem(entry.item) },
            onDetails = { onRecentDetails(entry.item) },
            onRestart = { onRestartItem(entry.item) },
            onRemove = { onRemoveRecent(entry.item) }
        )
    }
}
