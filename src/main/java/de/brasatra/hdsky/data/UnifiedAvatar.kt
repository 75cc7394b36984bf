/*
 * Avatar image URL for one account at a given revision, with source and avatarId empty unless set.
 */
package de.brasatra.hdsky.data

data class UnifiedAvatar(
    val accountId: Long,
    val revision: Long,
    val url: String,
    val source: String = "",
    val avatarId: String = "",
)
