/*
 * Reads the uid and amount states at click time and passes them, uid first, to onTransferPreview
 * without checking them.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class TransferPreviewClick(
    private val onTransferPreview: (String, String) -> Unit,
    private val transferUid: MutableState<String>,
    private val transferAmount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onTransferPreview(transferUid.value, transferAmount.value)
    }
}
