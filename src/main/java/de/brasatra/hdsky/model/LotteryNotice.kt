/*
 * A lottery notice, which parseLotteryNotice creates only for a positive id.
 */
package de.brasatra.hdsky.model

data class LotteryNotice(
    val id: Long,
    val posterUrl: String
)
