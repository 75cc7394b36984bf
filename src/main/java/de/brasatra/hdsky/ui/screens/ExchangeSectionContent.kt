/*
 * Renders the body of an exchange card: two direction buttons, a numeric amount field with preset
 * amounts, a hint line and a confirm button. All input lives in the MutableState holders passed
 * in, so the values outlive recomposition and each handler class writes to the same holder the
 * widgets read. The class is itself a composable function value and must be invoked from a
 * composable scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionTitle

internal class ExchangeSectionContent(
    private val exchangeAmount: MutableState<String>,
    private val state: PortalUiState,
    private val exchangeConfirm: MutableState<Boolean>,
    private val direction: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle(
            "兑换",
            "在两种社区资产之间快速转换",
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection comes only from direction.value, so a value other than "yin" or "mo"
            // leaves both buttons unselected.
            DirectionButton(
                label = "魔力 → 银元",
                selected = direction.value == "yin",
                onClick = SelectDirectionYin(direction),
            )
            DirectionButton(
                label = "银元 → 魔力",
                selected = direction.value == "mo",
                onClick = SelectDirectionMo(direction),
            )
        }
        // KeyboardType.Number only chooses the on-screen keyboard and does not stop pasted
        // non-digit text.
        OutlinedTextField(
            value = exchangeAmount.value,
            onValueChange = ExchangeAmountChanged(exchangeAmount),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("兑换数量") },
            suffix = { ExchangeSuffix(direction) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each of the four presets has weight 1f, so they split the row width equally, and
            // each click handler gets its own amount string plus the shared amount state.
            listOf("10000", "50000", "100000", "500000").forEach { amount ->
                OutlinedButton(
                    onClick = PresetAmountClick(amount, exchangeAmount),
                    modifier = Modifier.weight(1f),
                ) {
                    PresetAmountLabel(amount)
                }
            }
        }
        // Any direction value other than "yin", including "mo", shows the second hint.
        Text(
            if (direction.value == "yin") {
                "从 HDSky 扣除魔力，兑换后增加同额银元。"
            } else {
                "扣除银元后向 HDSky 增加魔力，历史净兑换可能产生手续费。"
            },
            color = HDSkyMuted,
            fontSize = 12.sp,
        )
        Button(
            onClick = ExchangeConfirmClick(exchangeConfirm),
            modifier = Modifier.fillMaxWidth(),
            enabled = state.account?.hdskyUid?.let { uid -> uid > 0L } == true && !state.busy,
            colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
        ) {
            Text("确认兑换")
        }
    }
}
