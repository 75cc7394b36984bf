/*
 * Two small building blocks for the route and action dialogs. EmbyRouteRow lays out one route as a
 * clickable row, with the name and its marks, the address and a coloured status text on the left
 * and a delete button on the right. The caller decides what active, recommended and the status
 * mean and supplies the select and remove actions. HDSkyActionButton is a cyan button with black
 * text that always spans the full width.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/** One saved route: name (active / recommended marks), address, test status; tap selects it. */
@Composable
internal fun EmbyRouteRow(
    route: EmbyRoute,
    active: Boolean,
    statusText: String,
    statusColor: Color,
    recommended: Boolean,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
) {
    // The whole row selects the route on tap. The delete button inside handles its own click, so
    // tapping it removes the route instead of selecting it.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the delete button, so a long
        // name or address is cut with an ellipsis instead of pushing the button off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The name turns cyan for the active route. The "当前" mark after it repeats that
                // state, and "推荐" in gold marks the recommended one; both can show at once.
                Text(route.name, color = if (active) HDSkyCyan else HDSkyText, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (active) Text("当前", color = HDSkyCyan, fontSize = 11.sp)
                if (recommended) Text("推荐", color = HDSkyGold, fontSize = 11.sp)
            }
            // The address and status are single small lines, and only the address is limited to
            // one line with an ellipsis.
            Text(route.url, color = HDSkyMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(statusText, color = statusColor, fontSize = 11.sp)
        }
        TextButton(onClick = onRemove) { Text("删除", color = HDSkyDanger) }
    }
}

/** Full-width action button of the Emby dialogs. */
@Composable
internal fun HDSkyActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // fillMaxWidth is appended to the caller's modifier, so the button spans the width whatever
    // modifier is passed.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan, contentColor = Color.Black),
    ) { Text(text) }
}
