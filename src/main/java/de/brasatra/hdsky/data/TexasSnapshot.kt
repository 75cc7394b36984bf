/*
 * Bundles a game snapshot with community cards, rules, blinds, server time and an optional latest
 * display action.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.GameCard
import de.brasatra.hdsky.model.GameSnapshot

data class TexasSnapshot(
    val game: GameSnapshot,
    val community: List<GameCard>,
    val rules: String,
    val smallBlind: Long,
    val bigBlind: Long,
    val serverTime: Long,
    val latestDisplayAction: TexasDisplayAction? = null,
)
