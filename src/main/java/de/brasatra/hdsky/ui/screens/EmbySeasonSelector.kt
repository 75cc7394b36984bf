/*
 * Shows a button labelled with the selected season and its episode count, and opens a dropdown of
 * all seasons when the button is tapped. Each menu item hands the season, the select callback and
 * the expanded state to SeasonSelectAction. The open state lives only in remember, so it is not
 * saved across configuration changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbySeason

/** Season picker of a series detail: the chosen season with its episode count, a menu of the others. */
@Composable
internal fun EmbySeasonSelector(
    seasons: List<EmbySeason>,
    selectedId: String,
    episodeCount: Int,
    select: (String) -> Unit,
) {
    // With no seasons nothing is drawn, not even the button.
    if (seasons.isEmpty()) return
    val expanded = remember { mutableStateOf(false) }
    // Null when selectedId matches no season. The label then reads "选择季" and leaves out the
    // episode count.
    val current = seasons.firstOrNull { it.id == selectedId }
    Box(Modifier.padding(horizontal = 16.dp)) {
        OutlinedButton(onClick = { expanded.value = true }) {
            // takeIf drops the count when no season matches, and listOfNotNull then leaves one
            // part. A matched season named S1 with episodeCount 12 reads "S1 · 12 集".
            Text(listOfNotNull(current?.name ?: "选择季", "$episodeCount 集".takeIf { current != null }).joinToString(" · "))
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // The menu lists every season, the selected one included.
            seasons.forEach { season ->
                DropdownMenuItem(text = { Text(season.name) }, onClick = SeasonSelectAction(select, season, expanded))
            }
        }
    }
}
