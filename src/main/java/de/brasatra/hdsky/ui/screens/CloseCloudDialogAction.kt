/*
 * Hides the cloud dialog by setting its visibility state to false, with no other effect.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class CloseCloudDialogAction(
	private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		cloudDialogVisible.value = false
	}
}
