/*
 * Wraps a season-selection callback so each pick first sets the explicit-season flag, then
 * forwards the id.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class ExplicitSeasonPick(
    private val onSelectSeason: Function1<String, Unit>,
    private val explicitSeason: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        explicitSeason.value = true
        onSelectSeason(it)
    }
}
