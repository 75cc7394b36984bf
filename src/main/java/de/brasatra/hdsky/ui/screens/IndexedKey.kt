/*
 * Turns a per-packet key function into an index-based one over items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.ChatRedPacket

class IndexedKey(
    private val key: (ChatRedPacket) -> Any,
    private val items: List<ChatRedPacket>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
