/*
 * Shows one external account's label and address above three buttons: Rename, Connect and Remove.
 * Each button hands its account row and the two shared state holders to a small action object.
 * That object only records which account was picked and which form to open.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.ui.ExternalVaultUi

internal class AccountCardContent(
    private val row: ExternalEmbyAccount,
    private val ui: ExternalVaultUi,
    private val accountState: MutableState<ExternalEmbyAccount?>,
    private val formState: androidx.compose.runtime.MutableState<VaultForm>,
    ) {
    @Composable
    operator fun invoke() {
        Text(row.label, style = MaterialTheme.typography.titleMedium)
        Text(row.address, style = MaterialTheme.typography.bodySmall)
        // While ui.busy is true, all three buttons are disabled together.
        Row {
            // Each action object is remembered under the same three keys, so a recomposition with
            // the same row and state holders reuses the click handler instead of building a new
            // one.
            TextButton(
                onClick = remember(accountState, row, formState) { RenameAccountAction(row, accountState, formState) },
                enabled = !ui.busy,
                ) { Text("Rename") }
            TextButton(
                onClick = remember(accountState, row, formState) { ConnectAccountAction(row, accountState, formState) },
                enabled = !ui.busy,
                ) { Text("Connect") }
            TextButton(
                onClick = remember(accountState, row, formState) { RemoveAccountAction(row, accountState, formState) },
                enabled = !ui.busy,
                ) { Text("Remove") }
        }
    }
}
