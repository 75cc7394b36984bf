/*
 * Holds the scratch screen's state: a snapshot plus busy, error, reconcile and reveal-position
 * fields, all defaulting to idle.
 */
package de.brasatra.hdsky.model

data class ScratchUiState(
    val snapshot: ScratchSnapshot = ScratchSnapshot(),
    val busy: Boolean = false,
    val error: String? = null,
    val needsReconcile: Boolean = false,
    val revealingPosition: Int? = null
)
