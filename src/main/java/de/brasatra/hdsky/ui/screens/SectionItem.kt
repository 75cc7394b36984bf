/*
 * Turns any composable section into a lazy-item lambda by calling it unchanged inside the item
 * scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal class SectionItem(
    private val section: @Composable () -> Unit,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        section()
    }
}
