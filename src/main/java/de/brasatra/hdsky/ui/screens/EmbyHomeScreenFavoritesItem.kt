/*
 * Wraps a MultiEmbyFeed so a lazy list item can draw its favorites block; the LazyItemScope passed
 * to invoke is ignored.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Favoriten-Block des Multi-Emby-Feeds. */
internal class EmbyHomeScreenFavoritesItem(
    private val feed: MultiEmbyFeed
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope) {
        MultiEmbyFavorites(feed)
    }
}
