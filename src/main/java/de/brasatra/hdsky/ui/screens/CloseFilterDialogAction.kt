/*
 * Hides the filter dialog by setting its visibility state to false, without applying any filter.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class CloseFilterDialogAction(
	private val filterDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		filterDialogVisible.value = false
	}
}
