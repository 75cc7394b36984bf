/*
 * Draws the format card at one list index, labelled with the server and format labels; tapping it
 * passes that server and format to onSelect.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.data.external.ServerTitle

private class ServerVersionCardItemContent(
    private val items: List<ServerFormat>,
    private val option: ServerTitle,
    private val selected: String,
    private val selectedFormat: ServerFormat?,
    private val rows: List<ServerFormat>,
    private val onSelect: (ServerTitle, ServerFormat?) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val format = items[index]
        // With no format picked yet, the first row counts as selected, so rows must not be empty;
        // e.g. the selected server with a null format highlights rows[0].
        val isSelected = option.server.id == selected && (
            selectedFormat?.id ?: rows.first().id
        ) == format.id
        EmbyVersionCard(
            "${option.server.label} · ${format.label}",
            "",
            isSelected
        ) {
            onSelect(option, format)
        }
    }
}
