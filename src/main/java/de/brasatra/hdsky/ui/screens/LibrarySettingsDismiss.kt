/*
 * Closes the library settings dialog by setting its shared visibility flag to false when invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class LibrarySettingsDismiss(
    val librarySettingsVisible: MutableState<Boolean>,
    ) : () -> Unit {
        override fun invoke() {
            librarySettingsVisible.value = false
        }
    }
