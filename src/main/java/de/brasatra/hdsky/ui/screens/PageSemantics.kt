/*
 * Sets accessibility semantics for one pager page: a description with its 1-based position, and
 * selected only while the pager's current page equals this index.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

internal class PageSemantics(
    private val index: Int,
    private val pager: PagerState,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "海报第 ${index + 1} 张"
        semantics.selected = pager.currentPage == index
    }
}
