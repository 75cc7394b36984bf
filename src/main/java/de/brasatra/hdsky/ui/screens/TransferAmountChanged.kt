/*
 * Stores only the digit characters of new amount text, so "1,000" becomes "1000".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class TransferAmountChanged(
    private val transferAmount: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        transferAmount.value = it.filter(Char::isDigit)
    }
}
