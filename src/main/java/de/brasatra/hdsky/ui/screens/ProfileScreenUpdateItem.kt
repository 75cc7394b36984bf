/*
 * Renders the application update section from the update package as a lazy-list item, with no
 * arguments.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.update.ApplicationUpdateSection

internal val ProfileScreenUpdateItem: @Composable LazyItemScope.() -> Unit = {
    ApplicationUpdateSection()
}
