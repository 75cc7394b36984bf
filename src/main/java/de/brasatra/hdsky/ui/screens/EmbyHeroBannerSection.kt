/*
 * Wraps EmbyHeroBanner as a lazy-list item. It passes its inputs through unchanged, except atTop,
 * which merges four state flags into one value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import de.brasatra.hdsky.data.EmbyHero
import de.brasatra.hdsky.model.EmbyMediaItem

internal class EmbyHeroBannerSection(
    private val heroes: List<EmbyHero>,
    private val pager: PagerState,
    private val blend: () -> Float,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val tone: Color,
    private val atTop: State<Boolean>,
    private val searchDialogVisible: MutableState<Boolean>,
    private val filterDialogVisible: MutableState<Boolean>,
    private val routesDialogVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmbyHeroBanner(
            heroes = heroes,
            pager = pager,
            atTop = atTop.value &&
                !searchDialogVisible.value &&
                !filterDialogVisible.value &&
                !routesDialogVisible.value,
            blend = blend,
            onOpen = onOpenItem,
            tone = tone
        )
    }
}
