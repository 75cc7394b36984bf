/*
 * Turns an entry key function into the index-based key form by reading items[index] first.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry

internal class EmbyHomeScreenRecentKeyLookup(
    private val key: (EmbyHistoryEntry) -> Any,
    private val items: List<EmbyHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
