/*
 * Holds one red-packet response: a packet list, an optional single packet, server time, code and
 * message.
 */
package de.brasatra.hdsky.data

data class RedPacketResponse(
    val packets: List<ChatRedPacket>,
    val packet: ChatRedPacket?,
    val serverTime: Long,
    val code: String,
    val message: String,
)
