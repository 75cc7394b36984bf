/*
 * Shows the search dialog by setting its visibility state to true; CloseSearchDialogAction
 * reverses this.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class OpenSearchDialogAction(
	private val searchDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		searchDialogVisible.value = true
	}
}
