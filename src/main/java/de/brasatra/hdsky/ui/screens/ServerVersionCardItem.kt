/*
 * Draws one card for a server that has no format rows to show, with a hint chosen from the item
 * type and load state; tapping it selects the server without a format.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.data.external.ServerTitle
import de.brasatra.hdsky.model.EmbyMediaItem

private class ServerVersionCardItem(
    private val option: ServerTitle,
    private val episode: EmbyMediaItem?,
    private val formats: SnapshotStateMap<String, List<ServerFormat>>,
    private val selected: String,
    private val onSelect: (ServerTitle, ServerFormat?) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // A series with no episode picked comes first; a server id missing from the map means
        // formats are still loading; otherwise the entry exists and the card reports the episode
        // or format as unavailable.
        val hint = if (option.item.type.equals("Series", ignoreCase = true) && episode == null) {
            "选择分集后查看格式"
        } else if (!formats.containsKey(option.server.id)) {
            "读取格式中…"
        } else {
            "该分集或格式暂不可用"
        }
        EmbyVersionCard(
            option.server.label,
            hint,
            option.server.id == selected
        ) {
            onSelect(option, null)
        }
    }
}
