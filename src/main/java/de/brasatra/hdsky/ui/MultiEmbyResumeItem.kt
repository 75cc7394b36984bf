/*
 * Lazy-list item that renders the multi-Emby resume row for its feed, always passing home as
 * false.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.screens.MultiEmbyFeed
import de.brasatra.hdsky.ui.screens.MultiEmbyResumeRow

internal class MultiEmbyResumeItem(
    private val feed: MultiEmbyFeed
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        MultiEmbyResumeRow(feed, home = false)
    }
}
