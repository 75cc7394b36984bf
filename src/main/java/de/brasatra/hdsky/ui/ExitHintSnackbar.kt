/*
 * Suspending action that shows a short snackbar asking the user to press back once more to exit
 * the app.
 */
package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal class ExitHintSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Suspends inside showAppSnackbar, so it must run in a coroutine.
     */
    suspend operator fun invoke() {
        showAppSnackbar(snackbarHostState, "再按一次返回退出应用", SnackbarDuration.Short)
    }
}
