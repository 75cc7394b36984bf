package de.brasatra.hdsky.ui.screens

/**
 * While busy is true, incoming previews are ignored. An empty poster means none.
 */
data class LotteryFormPreview(
    val summary: String,
    val confirmLabel: String,
    val busy: Boolean = false,
    val error: String = "",
    val poster: String = "",
)
