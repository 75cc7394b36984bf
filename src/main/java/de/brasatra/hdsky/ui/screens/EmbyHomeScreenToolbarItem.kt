/*
 * Wraps a composable toolbar lambda as a lazy list item; invoke calls it and ignores the item
 * scope.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Toolbar als Block.  */
internal class EmbyHomeScreenToolbarItem(
    private val toolbar: @Composable () -> Unit
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope) {
        toolbar()
    }
}
