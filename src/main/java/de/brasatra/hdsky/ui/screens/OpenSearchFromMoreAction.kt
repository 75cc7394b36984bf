/*
 * Closes the more menu, then runs the search callback, so the menu flag is false before search
 * opens.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class OpenSearchFromMoreAction(
	private val onOpenSearch: () -> Unit,
	private val more: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		more.value = false
		onOpenSearch()
	}
}
