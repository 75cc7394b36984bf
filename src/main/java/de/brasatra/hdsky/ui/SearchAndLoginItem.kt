/*
 * Lazy-list item that shows three text buttons. Each click only writes a shared state or calls the
 * routes callback, and the item holds no state of its own.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.brasatra.hdsky.data.external.ExternalEmbyAccount

internal class SearchAndLoginItem(
    private val searchAll: MutableState<Boolean>,
    private val openRoutes: (ExternalEmbyAccount?) -> Unit,
    private val showInternalLogin: MutableState<Boolean>,
    private val externalState: State<ExternalVaultUi>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Sets the shared search-all flag to true. ClearSearchAll sets it back to false.
        TextButton(
            onClick = { searchAll.value = true },
            content = { Text("搜索全部") }
        )
        // Calls the routes callback with null rather than a specific external account.
        TextButton(
            onClick = { openRoutes(null) },
            content = { Text("线路") }
        )
        // The label reads externalState during composition, so it follows changes to the built-in
        // label.
        TextButton(
            onClick = { showInternalLogin.value = true },
            content = { Text("\u8fde\u63a5 " + externalState.value.builtInLabel) }
        )
    }
}
