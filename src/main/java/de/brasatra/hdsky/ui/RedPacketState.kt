package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.ChatRedPacket

/** Live red-packet slice of state. */
public data class RedPacketState(
    val packets: List<ChatRedPacket> = emptyList(),
    val selected: Long = 0L,
    val detail: ChatRedPacket? = null,
    val busy: Boolean = false,
    /** A fetch has completed at least once. Before this, an empty list
     *  means "haven't looked yet", not "nothing here". */
    val synced: Boolean = false,
    /** Status/error message. */
    val message: String = "",
    val pending: Long = 0,
)
