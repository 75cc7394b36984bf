/*
 * Pairs a displayed Texas action label with its id and actor order.
 */
package de.brasatra.hdsky.data

data class TexasDisplayAction(
    val id: String,
    val actorOrder: Int,
    val label: String,
)
