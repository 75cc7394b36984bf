/*
 * Key function that returns a red packet's id unchanged.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.ChatRedPacket

object RedPacketIdKey : (ChatRedPacket) -> Any {
    override fun invoke(it: ChatRedPacket) = it.id
}
