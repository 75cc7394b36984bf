/*
 * Builds a transfer form with two digit-only text fields that write straight into caller-owned
 * states, plus a button that hands both strings, unparsed, to onTransferPreview.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.SectionTitle
import de.brasatra.hdsky.ui.readableMint

@Composable
internal fun WalletSectionCardContent(
    transferUid: MutableState<String>,
    transferAmount: MutableState<String>,
    onTransferPreview: (String, String) -> Unit,
    state: PortalUiState,
) {
    SectionTitle("转赠银元", "确认收款 UID 后再提交")
    // Non-digit characters are dropped on every edit, so pasting "12a3" stores "123", and an empty
    // field stays an empty string.
    OutlinedTextField(
        transferUid.value,
        { transferUid.value = it.filter(Char::isDigit) },
        Modifier.fillMaxWidth(),
        label = { Text("收款人 UID") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // Uses the same digit filter as the UID, so "0" and leading zeros such as "007" pass through;
    // the suffix text says zero and over-balance amounts are rejected later, not here.
    OutlinedTextField(
        transferAmount.value,
        { transferAmount.value = it.filter(Char::isDigit) },
        Modifier.fillMaxWidth(),
        label = { Text("轉贈數量") },
        suffix = { Text("直接輸入，0 會被更新時拒絕，餘額不足也會拒絕") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // Disabled while state.busy is true; otherwise it sends whatever the fields hold, including
    // empty strings.
    Button(
        { onTransferPreview(transferUid.value, transferAmount.value) },
        Modifier.fillMaxWidth(),
        enabled = !state.busy,
        colors = ButtonDefaults.buttonColors(containerColor = readableMint()),
    ) { Text("預覽轉贈") }
}
