package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GamePlayer

internal fun texasSeatLayout(players: List<GamePlayer>): List<TexasSeatPlacement> {
    // Non-AI players are split over two rows, the first row taking the larger half;
    // AI players alternate between the right and left edges.
    val preferredSeats = players.filter { it.source != "texas-ai" }
    // The odd player goes on top: 5 non-AI players give topCount 3 and bottomCount 2.
    val topCount = (preferredSeats.size + 1) / 2
    val bottomCount = preferredSeats.size - topCount
    var topIndex = 0
    var bottomIndex = 0
    var fillRight = true
    // One placement per player, in the same order as players.
    return players.map { player ->
        if (player.source == "texas-ai") {
            TexasSeatPlacement(x = if (fillRight) 1f else 0f, y = .53f, side = true)
                .also { fillRight = !fillRight }
        } else {
            val top = topIndex < topCount
            val laneCount = if (top) topCount else bottomCount
            val lane = if (top) topIndex++ else bottomIndex++
            TexasSeatPlacement(
                x = (lane + .5f) / laneCount,
                y = if (top) .83f else .17f,
                rowCount = laneCount,
            )
        }
    }
}
