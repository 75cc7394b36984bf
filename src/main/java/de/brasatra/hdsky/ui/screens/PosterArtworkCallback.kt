package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Stores the loaded backdrop bitmap as poster and, if present, as glass artwork. */
private class PosterArtworkCallback(
    private val glassArtwork: MutableState<Bitmap?>?,
    private val posterState: MutableState<Bitmap?>,
) : (Bitmap) -> Unit {
    /**
     * The poster is always set, but glass artwork only when a state was supplied.
     */
    override fun invoke(it: Bitmap) {
        posterState.value = it
        glassArtwork?.let { state -> state.value = it }
    }
}
