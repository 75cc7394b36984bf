/*
 * Turns a per-entry content-type function into the index-based form by reading items[index]; an
 * index outside the list throws.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry

internal class EmbyHomeScreenRecentContentType(
    private val contentType: (EmbyHistoryEntry) -> Any?,
    private val items: List<EmbyHistoryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
