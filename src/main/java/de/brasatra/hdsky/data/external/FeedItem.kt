/*
 * Pairs a media item with the external account it came from, deriving a unique key, a sortable
 * chapter order and same-work matching across accounts.
 */
package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.data.sameMediaWork
import de.brasatra.hdsky.model.EmbyMediaItem

data class FeedItem(
    val server: ExternalEmbyAccount,
    val item: EmbyMediaItem,
    val work: EmbyMediaItem = item,
) {
    val key: String
        get() = "${server.id}/${item.id}"
    /**
     * Parent index 2 with index 5 gives 200005, so parent index always outranks index.
     */
    val chapter: Long
        get() = item.parentIndexNumber * 100_000L + item.indexNumber
    val added: Long
        get() = epoch(item.dateCreated)
    /**
     * Same account and work id match at once; otherwise both ids are prefixed with their account
     * id before the broader comparison.
     */
    fun matches(other: FeedItem): Boolean =
        server.id == other.server.id && work.id == other.work.id ||
            work.copy(id = "${server.id}/${work.id}").sameMediaWork(
                other.work.copy(id = "${other.server.id}/${other.work.id}")
            )
}
