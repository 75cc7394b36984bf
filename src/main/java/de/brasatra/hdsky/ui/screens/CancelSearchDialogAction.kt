/*
 * Hides the search dialog by setting its visibility state to false, with no other effect.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class CancelSearchDialogAction(
	private val searchDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		searchDialogVisible.value = false
	}
}
