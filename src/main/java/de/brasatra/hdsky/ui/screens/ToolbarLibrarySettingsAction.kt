/*
 * Sets the library settings visibility state to true, making that UI visible.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ToolbarLibrarySettingsAction(
	private val librarySettingsVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		librarySettingsVisible.value = true
	}
}
