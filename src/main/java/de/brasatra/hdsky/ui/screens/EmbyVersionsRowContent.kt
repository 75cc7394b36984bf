/*
 * Fills a lazy row with one card per media version, and the class is itself a function of
 * LazyListScope so it can be passed directly as row content.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import de.brasatra.hdsky.data.mediaVersionLabel
import de.brasatra.hdsky.data.orderedMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

internal class EmbyVersionsRowContent(
    private val state: EmbyUiState,
    private val item: EmbyMediaItem,
    private val serverLabel: String,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // With no detail versions loaded, the row still shows the current item as a single card.
        val versions = orderedMediaVersions(state.detailVersions.ifEmpty { listOf(item) })
        lazyRow.items(
            count = versions.size,
            key = { index -> versions[index].id },
        ) { index ->
            val version = versions[index]
            EmbyVersionCard(
                label = "$serverLabel · ${version.mediaVersionLabel()}",
                library = version.versionLibraryName,
                selected = version.id == item.id,
                onClick = { onOpenItem(version) },
            )
        }
    }
}
