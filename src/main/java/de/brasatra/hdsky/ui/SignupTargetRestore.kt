/*
 * Rebuilds a nullable signup from the four-slot list that SignupTargetSave writes, reading the
 * game name, round id, deadline and amount by position.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatSignupGame

object SignupTargetRestore : (List<Any?>) -> ChatGameSignup? {

    override fun invoke(list: List<Any?>): ChatGameSignup? {

        // A name that matches no entry returns null before any other slot is cast.
        val game = ChatSignupGame.entries
            .firstOrNull {
                it.name == list[0]
            } ?: return null

        val roundId = list[1] as Long
        val deadlineAtMs = list[2] as Long
        val amount = list[3] as Long

        return ChatGameSignup(
            game = game,
            roundId = roundId,
            deadlineAtMs = deadlineAtMs,
            amount = amount.takeIf { it > 0L }   // 0 → null
        )
    }
}
