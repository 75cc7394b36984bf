/*
 * Lazy list item that draws the continue-watching row for the captured feed, passing false as the
 * row's second argument.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Continue-Watching-Zeile des Multi-Emby-Feeds.  */
internal class EmbyHomeScreenResumeItem(
    private val feed: MultiEmbyFeed
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope) {
        MultiEmbyResumeRow(feed, false)
    }
}
