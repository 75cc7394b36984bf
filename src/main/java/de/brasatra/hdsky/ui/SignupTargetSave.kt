/*
 * Flattens a nullable signup into a fixed four-slot list for Compose saved state, using
 * placeholders when it is absent.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.saveable.SaverScope
import de.brasatra.hdsky.model.ChatGameSignup

object SignupTargetSave : (SaverScope, ChatGameSignup?) -> List<Any?> {

    /**
     * The slot order must match the indices SignupTargetRestore reads.
     */
    override fun invoke(scope: SaverScope, value: ChatGameSignup?): List<Any?> = listOf(
        value?.game?.name ?: "",     // [0]
        value?.roundId ?: 0L,         // [1]
        value?.deadlineAtMs ?: 0L,   // [2]
        value?.amount ?: 0L           // [3]
    )
}
