/*
 * Chat room identified by wire kind and round; init rejects unknown kinds and negative rounds.
 */
package de.brasatra.hdsky.model

data class GameChatRoom(
    val wireKind: String,
    val roundId: Long = 0L
) {
    constructor(gameKind: GameKind, roundId: Long = 0L) : this(gameKind.name.lowercase(), roundId)

    init {
        require(wireKind == "texas" || GameKind.entries.any { it.name.lowercase() == wireKind })
        require(roundId >= 0L)
    }

    /**
     * Round 0 maps to hub, so texas with round 0 gives texas:hub and round 7 gives texas:7.
     */
    val key: String
        get() = "$wireKind:${roundId.takeIf { it > 0L } ?: "hub"}"

    companion object {
        /**
         * Clamps negative rounds to 0 so init's check passes.
         */
        fun texas(roundId: Long = 0L): GameChatRoom =
            GameChatRoom(wireKind = "texas", roundId = roundId.coerceAtLeast(0L))
    }
}
