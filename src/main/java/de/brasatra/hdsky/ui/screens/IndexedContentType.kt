/*
 * Turns a per-packet content type function into an index-based one over items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.ChatRedPacket

class IndexedContentType(
    private val contentType: (ChatRedPacket) -> Any?,
    private val items: List<ChatRedPacket>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
