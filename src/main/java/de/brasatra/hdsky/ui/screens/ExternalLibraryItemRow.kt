/*
 * Renders one grid row of posters for a lazy list whose elements are each a list of titles, one
 * list per row. Each title gets an equal-width cell through a weighted box. Weighted spacers fill
 * any missing cells up to the column count, so every row is split into the same number of equal
 * parts.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.data.external.ExternalTitle

class ExternalLibraryItemRow(
    private val items: List<*>,
    private val columns: Int,
    private val shelves: ExternalShelves,
    private val target: ExternalMediaPageTarget,
    private val open: (ExternalTitle) -> Unit,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
                // p2 must be a valid index into items, and each element is read as the titles of
                // one row.
                val row = items[p2] as List<ExternalTitle>
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { title ->
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Each poster pairs the page target's server with its title.
                            ExternalPoster(
                                shelves = shelves,
                                item = ExternalMediaRef(target.server, title),
                                grid = true,
                                onClick = remember(open, title) {
                                    { open(title) }
                                },
                            )
                        }
                    }
                    // Pad an incomplete last row so posters keep their column width
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
    }
}
