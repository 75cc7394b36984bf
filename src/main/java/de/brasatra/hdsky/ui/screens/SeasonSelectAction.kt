/*
 * A zero-argument callable that collapses the expanded flag, then passes this season's id to
 * select.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbySeason

internal class SeasonSelectAction(
    private val select: (String) -> Unit,
    private val season: EmbySeason,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so expanded already reads false while select runs.
        expanded.value = false
        select(season.id)
    }
}
