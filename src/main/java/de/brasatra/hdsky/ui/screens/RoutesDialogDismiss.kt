/*
 * Closes the routes dialog by setting its shared visibility flag to false when invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class RoutesDialogDismiss(
    val routesDialogVisible: MutableState<Boolean>,
    ) : () -> Unit {
        override fun invoke() {
            routesDialogVisible.value = false
        }
    }
