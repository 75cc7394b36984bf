/*
 * Draws the account at a given list index inside a section card. It hands the row, along with the
 * shared UI and state holders, to AccountCardContent.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.ui.ExternalVaultUi
import de.brasatra.hdsky.ui.SectionCard

internal class AccountItemContent(
    private val items: List<ExternalEmbyAccount>,
    private val ui: ExternalVaultUi,
    private val accountState: MutableState<ExternalEmbyAccount?>,
    private val formState: androidx.compose.runtime.MutableState<VaultForm>,
    ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within 0 until items.size, otherwise this lookup throws.
        val row = items[index]
        SectionCard {
            // A new card object is built on each composition and invoked at once.
            AccountCardContent(row, ui, accountState, formState)()
        }
    }
}
