/*
 * Turns game kinds and loosely formatted state, status and action strings into the icons, Chinese
 * labels and default amounts the game screens show. The kind functions are exhaustive whens, so a
 * new GameKind constant will not compile until each one gets a branch. The string functions first
 * normalize the key. Anything they do not match is kept only if it already contains CJK
 * ideographs; otherwise they return a fixed Chinese fallback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

internal fun gameIcon(kind: GameKind): String =
    when (kind) {
        GameKind.ZHAJINHUA -> "♠"
        GameKind.SHOWHAND -> "🃏"
        GameKind.TENHALF -> "⑩"
        GameKind.LUCKY -> "✦"
        GameKind.HORSE -> "🐎"
        GameKind.DICE -> "🎲"
    }

internal fun gameName(kind: GameKind): String =
    when (kind) {
        GameKind.ZHAJINHUA -> "炸金花"
        GameKind.SHOWHAND -> "梭哈"
        GameKind.TENHALF -> "十点半"
        GameKind.LUCKY -> "幸运轮盘"
        GameKind.HORSE -> "养马赛马"
        GameKind.DICE -> "掷骰子"
    }

internal fun gameTagline(kind: GameKind): String =
    when (kind) {
        GameKind.ZHAJINHUA -> "跨端实时牌桌"
        GameKind.SHOWHAND -> "四轮下注·五张比牌"
        GameKind.TENHALF -> "轻量庄闲对决"
        GameKind.LUCKY -> "转动今日好运"
        GameKind.HORSE -> "养成与多人竞速"
        GameKind.DICE -> "论坛下注"
    }

/**
 * Zhajinhua starts at 3,000 and every other kind shares 100, so a kind that needs its own default
 * must be split out of the grouped branch.
 */
internal fun defaultGameAmount(kind: GameKind): Long =
    when (kind) {
        GameKind.ZHAJINHUA -> 3_000L
        GameKind.SHOWHAND,
        GameKind.TENHALF,
        GameKind.LUCKY,
        GameKind.HORSE,
        GameKind.DICE -> 100L
    }

/**
 * Only the matching uses the normalized key; the fallback trims the raw value. So " Player-Draw "
 * matches player_draw, while an unknown Chinese phrase is shown as typed.
 */
internal fun gamePhaseLabel(value: String): String =
    when (value.normalizeGameState()) {
        "joining",
        "registration_open",
        "signup",
        "waiting" -> "报名中"
        "active",
        "in_progress",
        "playing" -> "进行中"
        "showdown" -> "比牌中"
        "settling" -> "结算中"
        "settled",
        "closed",
        "completed",
        "finished" -> "已结算"
        "canceled",
        "cancelled" -> "已取消"
        "paused" -> "已暂停"
        "player_draw" -> "玩家抓牌中"
        "dealer_draw" -> "庄家抓牌中"
        "idle",
        "ready",
        "" -> "等待开局"
        "settlement_pending" -> "结算中"
        else -> value.chineseOrFallback("状态更新中")
    }

/**
 * Different spellings collapse to one label, such as peek and seen. Blank input gives the same
 * text as the fallback, so a missing status and an unknown English one look alike.
 */
internal fun gamePlayerStatusLabel(value: String): String =
    when (value.normalizeGameState()) {
        "joined" -> "已报名"
        "acting",
        "current",
        "current_turn" -> "正在操作"
        "pending",
        "waiting",
        "waiting_action" -> "等待操作"
        "call",
        "called" -> "已跟注"
        "peek" -> "已看牌"
        "raise",
        "raised" -> "已加注"
        "fold",
        "folded" -> "已弃牌"
        "open" -> "正在比牌"
        "hit",
        "drawing" -> "正在抓牌"
        "stand",
        "stopped" -> "已停牌"
        "playing",
        "active",
        "alive" -> "游戏中"
        "bust" -> "已爆牌"
        "seen" -> "已看牌"
        "" -> "等待操作"
        "eliminated",
        "dead" -> "已出局"
        "showdown" -> "正在比牌"
        else -> value.chineseOrFallback("等待操作")
    }

/**
 * Here the caller's fallback also covers idle, blank and unknown non-Chinese values. For example,
 * "Running" yields the in-progress label, while "idle" returns the fallback unchanged. Horse-care
 * keys share this table with round states.
 */
internal fun gameStateLabel(value: String, fallback: String = "状态更新中"): String =
    when (value.normalizeGameState()) {
        "active",
        "in_progress",
        "running",
        "playing" -> "进行中"
        "completed",
        "settled",
        "finished" -> "已结束"
        "paused" -> "已暂停"
        "canceled",
        "cancelled" -> "已取消"
        "settlement_pending",
        "settling" -> "结算中"
        "joining",
        "registration_open",
        "open",
        "signup",
        "waiting" -> "报名中"
        "healthy",
        "normal" -> "状态正常"
        "tired" -> "需要休息"
        "hungry" -> "需要喂养"
        "dead" -> "已死亡"
        "closed" -> "已结束"
        "idle",
        "" -> fallback
        else -> value.chineseOrFallback(fallback)
    }

internal fun gameActionLabel(value: String): String =
    when (value.normalizeGameState()) {
        "join" -> "报名"
        "check" -> "过牌"
        "call" -> "跟注"
        "raise" -> "加注"
        "fold" -> "弃牌"
        "peek" -> "看牌"
        "open" -> "发起比牌"
        "showdown" -> "应战开牌"
        "bet" -> "下注"
        "hit" -> "要牌"
        "stand" -> "停牌"
        "view_hand" -> "查看暗牌"
        "spin" -> "抽奖"
        else -> value.chineseOrFallback("操作")
    }

/**
 * Each space or hyphen becomes exactly one underscore, so "in  progress" turns into a double
 * underscore and matches no key. Kotlin's lowercase() does not depend on the locale.
 */
private fun String.normalizeGameState(): String =
    trim().lowercase().replace('-', '_').replace(' ', '_')

// Keeps the trimmed raw value only when it already contains CJK ideographs.
private fun String.chineseOrFallback(fallback: String): String =
    trim().takeIf { value -> value.any { it.code in 0x4E00..0x9FFF } } ?: fallback
