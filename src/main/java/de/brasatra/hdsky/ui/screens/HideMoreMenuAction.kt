/*
 * Closes the more menu by setting its shared flag to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class HideMoreMenuAction(
	private val more: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		more.value = false
	}
}
