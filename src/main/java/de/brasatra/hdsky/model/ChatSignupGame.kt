/*
 * Maps each signup game to its wire string, a display title and a label for its amount.
 */
package de.brasatra.hdsky.model

enum class ChatSignupGame(
    val wire: String,
    val title: String,
    val amountLabel: String,
) {
    ZHAJINHUA("zhajinhua", "炸金花", "底注"),
    SHOWHAND("showhand", "梭哈", "底注"),
    TENHALF("tenhalf", "十点半", "底注"),
    TEXAS("texas", "德州扑克", "买入"),
    HORSE("horse", "玩家养马赛", "报名额"),
}
