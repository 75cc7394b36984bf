/*
 * Summarises an update as one representative item plus server and chapter counts.
 */
package de.brasatra.hdsky.data.external

data class FeedUpdate(
    val primary: FeedItem,
    val servers: Int,
    val chapters: Int,
)
