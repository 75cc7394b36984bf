/*
 * Callable that clears the cloud detail flag first, then runs the supplied download callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class EmbyScreenDownloadCloudAction(
    private val detailCloud: MutableState<Boolean>,
    private val onDownloadCloud: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        detailCloud.value = false
        onDownloadCloud()
    }
}
