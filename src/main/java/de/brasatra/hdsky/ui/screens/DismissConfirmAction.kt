/*
 * Cancels a pending confirmation by setting the confirming state back to null.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(private val confirming: MutableState<String?>) : () -> Unit {
  override fun invoke() { confirming.value = null }
}
