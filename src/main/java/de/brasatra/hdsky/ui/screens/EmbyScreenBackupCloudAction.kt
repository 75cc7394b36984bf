/*
 * Callable that first clears the cloud detail flag, then runs the supplied backup callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class EmbyScreenBackupCloudAction(
    private val detailCloud: MutableState<Boolean>,
    private val onBackupCloud: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        detailCloud.value = false
        onBackupCloud()
    }
}
