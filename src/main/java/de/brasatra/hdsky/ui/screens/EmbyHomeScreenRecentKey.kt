package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyHistoryEntry

/**
 * Key für die Recent-Einträge der Lazy-Liste, mit Prefix "recent-".
 */
internal object EmbyHomeScreenRecentKey : (EmbyHistoryEntry) -> Any {
    /**
     * Lazy-list keys must be unique. Id "42" becomes "recent-42".
     */
    override fun invoke(it: EmbyHistoryEntry): Any = "recent-${it.item.id}"
}
