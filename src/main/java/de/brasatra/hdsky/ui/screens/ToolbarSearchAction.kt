/*
 * Shows the search dialog by setting its visibility state to true, with the same effect as
 * OpenSearchDialogAction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ToolbarSearchAction(
	private val searchDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		searchDialogVisible.value = true
	}
}
