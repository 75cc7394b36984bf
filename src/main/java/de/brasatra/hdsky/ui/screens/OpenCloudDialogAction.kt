/*
 * Shows the cloud dialog by setting its visibility state to true; CloseCloudDialogAction reverses
 * this.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class OpenCloudDialogAction(
	private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		cloudDialogVisible.value = true
	}
}
