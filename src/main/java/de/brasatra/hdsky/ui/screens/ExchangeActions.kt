/*
 * Callback objects for the exchange form, each implementing a Kotlin function type and writing
 * into a MutableState it receives. They set the direction to "yin" or "mo", keep the typed amount
 * to digits, put in a preset amount, and raise the confirm flag. Two small composables render the
 * unit suffix from the direction and a preset's label from its digits.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.formatNumber

/**
 * A class implementing () -> Unit, so an instance can be passed wherever a click lambda is
 * expected.
 */
internal class SelectDirectionYin(private val direction: MutableState<String>) : () -> Unit {
    override fun invoke() {
        direction.value = "yin"
    }
}

internal class SelectDirectionMo(private val direction: MutableState<String>) : () -> Unit {
    override fun invoke() {
        direction.value = "mo"
    }
}

internal class ExchangeAmountChanged(private val exchangeAmount: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Every non-digit character is dropped, so "1,2a3" is stored as "123". Signs and
        // separators are therefore never kept.
        exchangeAmount.value = value.filter(Char::isDigit)
    }
}

internal class PresetAmountClick(
    private val amount: String,
    private val exchangeAmount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Replaces the typed amount with the preset as it is, without the digit filter applied to
        // typed input.
        exchangeAmount.value = amount
    }
}

internal class ExchangeConfirmClick(private val exchangeConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        exchangeConfirm.value = true
    }
}

/** Unit of the typed amount: the asset that is given up. */
@Composable
internal fun ExchangeSuffix(direction: MutableState<String>) {
    // Only the exact value "yin" shows 魔力, and any other direction, "mo" included, shows 银元.
    Text(if (direction.value == "yin") "魔力" else "银元")
}

@Composable
internal fun PresetAmountLabel(amount: String) {
    // A preset that is not a valid Long, for example empty or too long, is shown as the formatted
    // value of 0.
    Text(formatNumber(amount.toLongOrNull() ?: 0L), fontSize = 11.sp, maxLines = 1)
}
