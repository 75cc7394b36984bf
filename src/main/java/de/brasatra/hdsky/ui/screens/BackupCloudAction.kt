/*
 * Clears the cloud dialog's visibility state first, then runs the backup callback, in that order.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class BackupCloudAction(
	private val onBackupCloud: () -> Unit,
	private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		cloudDialogVisible.value = false
		onBackupCloud()
	}
}
