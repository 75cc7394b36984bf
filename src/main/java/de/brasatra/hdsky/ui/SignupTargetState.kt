/*
 * Supplies a fresh observable holder for the signup, starting as null.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.brasatra.hdsky.model.ChatGameSignup

object SignupTargetState : () -> MutableState<ChatGameSignup?> {
    override fun invoke(): MutableState<ChatGameSignup?> = mutableStateOf(null)
}
