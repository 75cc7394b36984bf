/*
 * Message callback that shows an app snackbar from a coroutine launched in the given scope, so the
 * caller need not suspend.
 */
package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PortalSnackbarSender(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        scope.launch {
            snackbarHostState.showAppSnackbar(message)
        }
    }
}
