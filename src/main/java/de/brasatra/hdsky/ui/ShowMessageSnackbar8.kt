/*
 * Suspending action that shows one fixed message on the given snackbar host, passing no duration
 * to showAppSnackbar.
 */
package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarHostState

internal class ShowMessageSnackbar8(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
) {
    suspend operator fun invoke() {
        showAppSnackbar(snackbarHostState, message)
    }
}
