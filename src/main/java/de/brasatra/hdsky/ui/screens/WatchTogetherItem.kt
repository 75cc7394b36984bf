/*
 * Exposes a lazy-item lambda that draws a padded section card. The card holds one fixed-label
 * watch button, followed by one button for each GameKind constant, and each button calls its
 * matching callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.GameKind

@Suppress("unused")
internal class WatchTogetherItem(
    private val onOpenWatch: () -> Unit,
    private val onOpenGame: (GameKind) -> Unit
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        WatchTogetherCard(onOpenWatch, onOpenGame)
    }
}

/** Watch and game entry points side by side. */
@Composable
private fun WatchTogetherCard(onOpenWatch: () -> Unit, onOpenGame: (GameKind) -> Unit) {
    // The card is inset 16 dp from the horizontal edges of the list.
    de.brasatra.hdsky.ui.SectionCard(androidx.compose.ui.Modifier.padding(horizontal = 16.dp)) {
        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            androidx.compose.material3.TextButton(onClick = onOpenWatch) { androidx.compose.material3.Text("影音") }
            // Buttons follow the declaration order of GameKind.entries and show the raw enum name,
            // so each new constant adds a button. For example, three kinds give four buttons in
            // the row.
            GameKind.entries.forEach { kind ->
                androidx.compose.material3.TextButton(onClick = { onOpenGame(kind) }) { androidx.compose.material3.Text(kind.name) }
            }
        }
    }
}
