/*
 * Turns JSON inventory fields into counts, giving null for missing, fractional, negative or
 * malformed values.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

fun inventoryCount(value: Any?): Long? {
    // Strings count only when, once trimmed, they are all digits and fit in a Long.
    val n = when (value) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        is String -> value.trim().takeIf { it matches Regex("[0-9]+") }?.toLongOrNull()
        else -> null
    } ?: return null
    return if (n >= 0) n else null
}

fun parseInventory(value: JSONObject?): PortalInventory = PortalInventory(
    inviteCards = inventoryCount(value?.opt("inviteCards")),
    renameCards = inventoryCount(value?.opt("renameCards")),
)
