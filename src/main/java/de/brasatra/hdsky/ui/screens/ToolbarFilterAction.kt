/*
 * Shows the filter dialog by setting its visibility state to true; CloseFilterDialogAction
 * reverses this.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ToolbarFilterAction(
	private val filterDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		filterDialogVisible.value = true
	}
}
