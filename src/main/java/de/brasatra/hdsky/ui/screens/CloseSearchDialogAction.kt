/*
 * Hides the search dialog by clearing its visibility state, exactly as CancelSearchDialogAction
 * does.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class CloseSearchDialogAction(
	private val searchDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		searchDialogVisible.value = false
	}
}
