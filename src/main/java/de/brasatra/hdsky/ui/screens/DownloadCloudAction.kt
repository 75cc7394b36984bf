/*
 * Clears the cloud dialog's visibility state before running the download callback, the same order
 * as BackupCloudAction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DownloadCloudAction(
	private val onDownloadCloud: () -> Unit,
	private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		cloudDialogVisible.value = false
		onDownloadCloud()
	}
}
