/*
 * A group name and link, which parseLottery reads from the conditions' "groups" array.
 */
package de.brasatra.hdsky.model

data class LotteryGroup(
    val name: String,
    val link: String
)
