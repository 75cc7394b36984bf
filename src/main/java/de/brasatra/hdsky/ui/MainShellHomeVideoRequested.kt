/*
 * Stateless factory in which each call creates a new Compose Boolean state that starts as false.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object MainShellHomeVideoRequested : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
