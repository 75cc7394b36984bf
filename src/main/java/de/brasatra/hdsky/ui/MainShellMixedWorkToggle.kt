package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.EmbyMediaItem

/** Remembers the selected work; deselecting clears it only if it is the current one. */
private class MainShellMixedWorkToggle(
    private val mixedWork: MutableState<String?>,
) : Function2<EmbyMediaItem, Boolean, Unit> {
    override fun invoke(work: EmbyMediaItem, selected: Boolean) {
        // Deselecting a work other than the current one leaves the stored selection unchanged.
        if (selected) mixedWork.value = work.id
        else if (mixedWork.value == work.id) mixedWork.value = null
    }
}
