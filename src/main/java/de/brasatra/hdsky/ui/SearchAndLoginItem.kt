package de.brasatra.hdsky.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.brasatra.hdsky.data.external.ExternalEmbyAccount

/**
 * Row of three buttons. Each click sets one flag or calls openRoutes, with no other side effect.
 */
internal class SearchAndLoginItem(
    private val searchAll: MutableState<Boolean>,
    private val openRoutes: (ExternalEmbyAccount?) -> Unit,
    private val showInternalLogin: MutableState<Boolean>,
    private val externalState: State<ExternalVaultUi>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { searchAll.value = true },
            content = `ComposableSingletons$PortalMainShellKt`.`lambda-1`
        )
        TextButton(
            onClick = { openRoutes(null) },
            content = `ComposableSingletons$PortalMainShellKt`.`lambda-2`
        )
        TextButton(
            onClick = { showInternalLogin.value = true },
            content = { Text("\u8fde\u63a5 " + externalState.value.builtInLabel) }
        )
    }
}
