package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/** Shows a message in the app's snackbar; a newer message replaces the one on screen instead of queueing. */
@JvmName("showAppSnackbarOn")
suspend fun SnackbarHostState.showAppSnackbar(
    message: String,
    duration: SnackbarDuration = SnackbarDuration.Short,
): SnackbarResult {
    currentSnackbarData?.dismiss()
    return showSnackbar(message = message, duration = duration)
}

suspend fun showAppSnackbar(
    hostState: SnackbarHostState,
    message: String,
    duration: SnackbarDuration = SnackbarDuration.Short,
): SnackbarResult = hostState.showAppSnackbar(message, duration)
