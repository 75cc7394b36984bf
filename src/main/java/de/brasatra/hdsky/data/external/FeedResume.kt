/*
 * Couples a feed item with the history entry recorded for it.
 */
package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.model.EmbyHistoryEntry

data class FeedResume(
    val source: FeedItem,
    val entry: EmbyHistoryEntry,
)
