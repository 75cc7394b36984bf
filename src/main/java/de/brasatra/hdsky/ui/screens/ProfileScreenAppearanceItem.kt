/*
 * Renders the appearance preference section as a lazy-list item, passing it no arguments.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.AppearancePreference

internal val ProfileScreenAppearanceItem: @Composable LazyItemScope.() -> Unit = {
    AppearancePreference()
}
