/*
 * Holds account identity fields; every property has a default, so any subset can be supplied.
 */
package de.brasatra.hdsky.model

data class Account(
    val displayName: String = "社区用户",
    val hdskyUid: Long = 0,
    val telegramLinked: Boolean = false,
    val identityType: String = "",
    val accountId: Long = 0,
    val hdskyNickname: String = "",
    val telegramUsername: String = "",
    val displayNameSource: String = "",
)
