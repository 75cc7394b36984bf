/*
 * Keeps only the digit characters of typed uid text, so "u12 3" is stored as "123".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class TransferUidChanged(
    private val transferUid: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        transferUid.value = it.filter(Char::isDigit)
    }
}
