/*
 * Opens the more menu by setting its shared flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ShowMoreMenuAction(
	private val more: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		more.value = true
	}
}
