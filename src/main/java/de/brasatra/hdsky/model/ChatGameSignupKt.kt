/*
 * Turns a lobby assistant message of kind game_signup_notice into a ChatGameSignup. It returns
 * null on any failed guard, unknown game kind, or missing round id or deadline. A missing amount
 * is allowed.
 */
@file:JvmName("ChatGameSignupKt")

package de.brasatra.hdsky.model

import org.json.JSONObject

fun parseChatGameSignup(
    message: JSONObject,
): ChatGameSignup? {
    if (
        message.opt("kind") != "game_signup_notice" ||
        message.opt("isAssistant") != true ||
        message.opt("roomType") != "lobby"
    ) {
        return null
    }

    val signup = message.optJSONObject("gameSignup") ?: return null
    val game = ChatSignupGame.entries.firstOrNull { it.wire == signup.opt("gameKind") } ?: return null
    val roundId = signup.positiveInteger("roundId") ?: return null
    val deadlineAtMs = signup.positiveInteger("deadlineAtMs") ?: return null
    val amount = signup.positiveInteger("amount")
    return ChatGameSignup(game, roundId, deadlineAtMs, amount)
}

/**
 * Reads the number through toString, so only positive whole numbers pass: 42 gives 42, while 4.0,
 * 0 and -3 give null.
 */
private fun JSONObject.positiveInteger(name: String): Long? {
    val value = opt(name) as? Number ?: return null
    return value.toString().toLongOrNull()?.takeIf { it > 0L }
}
