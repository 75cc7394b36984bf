/*
 * Stateless factory in which each call creates a new Compose state holding a nullable Int that
 * starts as null.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object MainShellFreeSpinPrefill : Function0<MutableState<Int?>> {
    override fun invoke(): MutableState<Int?> = mutableStateOf(null as Int?)
}
