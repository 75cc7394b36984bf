/*
 * Forwards the chosen library filter to the supplied callback, then clears the filter dialog's
 * visibility state, so the callback runs while the dialog is still marked visible.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyLibraryFilter

private class ApplyLibraryFilterAction(
	private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
	private val filterDialogVisible: MutableState<Boolean>,
) : (EmbyLibraryFilter) -> Unit {
	override fun invoke(filter: EmbyLibraryFilter) {
		onSetLibraryFilter(filter)
		filterDialogVisible.value = false
	}
}
