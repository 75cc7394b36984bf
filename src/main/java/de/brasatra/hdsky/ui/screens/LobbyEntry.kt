/*
 * Lists the lobby's game entries, each with a storage key, a fixed display title and an optional
 * GameKind.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

enum class LobbyEntry(
    val storageKey: String
) {
    ZHAJINHUA("zhajinhua"),
    SHOWHAND("showhand"),
    TENHALF("tenhalf"),
    TEXAS("texas"),
    LUCKY("lucky"),
    HORSE("horse"),
    DICE("dice"),
    SCRATCH("scratch");

    /**
     * TEXAS, DICE and SCRATCH map to null, so callers must handle entries without a GameKind.
     */
    val gameKind: GameKind?
        get() = when (this) {
            ZHAJINHUA -> GameKind.ZHAJINHUA
            SHOWHAND -> GameKind.SHOWHAND
            TENHALF -> GameKind.TENHALF
            LUCKY -> GameKind.LUCKY
            HORSE -> GameKind.HORSE
            TEXAS, DICE, SCRATCH -> null
        }

    val title: String
        get() = when (this) {
            ZHAJINHUA -> "炸金花"
            SHOWHAND -> "梭哈"
            TENHALF -> "十点半"
            TEXAS -> "德州扑克"
            LUCKY -> "幸运轮盘"
            HORSE -> "养马赛马"
            DICE -> "掷骰子"
            SCRATCH -> "刮刮卡"
        }

    companion object {
        /**
         * Scans entries for an exact storageKey match, e.g. "dice" gives DICE, and returns null
         * for unknown keys.
         */
        fun fromStorageKey(value: String): LobbyEntry? = entries.firstOrNull { it.storageKey == value }
    }
}
