package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import de.brasatra.hdsky.model.EmbyLibrarySetting

/** 聚合库显隐、顺序与媒体流共用的 UI 依赖包。 */
class UnifiedWatchLibraries(
    val settings: List<EmbyLibrarySetting>,
    val move: (String, Int) -> Unit,
    val visibility: (String, Boolean) -> Unit,
    val reset: () -> Unit,
    internal val feed: MultiEmbyFeed?,
    internal val rows: LazyListScope.((String) -> Unit) -> Unit,
)
