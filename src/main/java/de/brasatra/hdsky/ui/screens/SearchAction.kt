/*
 * Hides the search dialog, then runs the search callback, so the visibility state is already false
 * when the search starts.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class SearchAction(
	private val onSearch: () -> Unit,
	private val searchDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		searchDialogVisible.value = false
		onSearch()
	}
}
