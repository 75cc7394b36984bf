/*
 * Renders the diagnostics preference section as a lazy-list item, with no arguments.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val ProfileScreenDiagnosticsItem: @Composable LazyItemScope.() -> Unit = {
    DiagnosticsPreference()
}
