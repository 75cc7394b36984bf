package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Counts the change as a manual one, then moves the pager to [index]:
 * instantly when reduced motion is on, animated otherwise.
 */
internal class EmbyHeroBannerPageChange(
    private val scope: CoroutineScope,
    private val manualChange: MutableState<Int>,
    private val reduced: Boolean,
    private val pager: PagerState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Bumped synchronously, before the scroll coroutine starts, so code keyed on this counter
        // sees the manual change at once.
        manualChange.value = manualChange.value + 1
        scope.launch {
            if (reduced) pager.scrollToPage(index) else pager.animateScrollToPage(index)
        }
    }
}
