package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ScratchHistoryPage

/** UI-only state for Scratch-Watcher's history records. */
internal data class ScratchHistoryState(
    val period: String = "today",
    val page: ScratchHistoryPage? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
