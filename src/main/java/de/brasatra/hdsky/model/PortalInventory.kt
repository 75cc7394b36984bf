package de.brasatra.hdsky.model

/** 库存余额；字段缺失/畸形 ⇒ null。 */
data class PortalInventory(
    val inviteCards: Long? = null,
    val renameCards: Long? = null,
)
