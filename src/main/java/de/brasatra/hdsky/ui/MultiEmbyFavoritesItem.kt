/*
 * Lazy-list item that renders the multi-Emby favorites for the feed it was given at construction.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.screens.MultiEmbyFavorites
import de.brasatra.hdsky.ui.screens.MultiEmbyFeed

internal class MultiEmbyFavoritesItem(
    private val feed: MultiEmbyFeed
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        MultiEmbyFavorites(feed)
    }
}
