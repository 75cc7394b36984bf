/*
 * Text-change handler for the ten-half join amount that keeps only digits and stores the value
 * when it parses.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.GameKind

private class TenHalfJoinAmountChange(
    private val tenhalfJoinAmountText: MutableState<String>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(value: String) {
        tenhalfJoinAmountText.value = value.filter(Char::isDigit)
        // Input "12a3" becomes "123" and is saved; empty or overflowing text gives null, so
        // nothing is saved.
        tenhalfJoinAmountText.value.toLongOrNull()?.let { rememberGameAmount(context, GameKind.TENHALF, it) }
    }
}
