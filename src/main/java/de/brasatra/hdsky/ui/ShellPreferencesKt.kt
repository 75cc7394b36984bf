/*
 * Gives composables the shared preference store, so the same instance is reused across
 * recompositions.
 */
@file:JvmName("ShellPreferencesKt")

package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberShellPreferenceStore(): ShellPreferenceStore {
    val context = LocalContext.current
    // The value is keyed on the application context, and get() returns the singleton anyway, so
    // this only skips repeated lookups.
    return remember(context.applicationContext) { ShellPreferenceStore.get(context) }
}
