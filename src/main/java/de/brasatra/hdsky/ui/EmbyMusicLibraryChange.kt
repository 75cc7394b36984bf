/*
 * Boolean callback that writes the flag into Compose state, then persists it through the context.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private class EmbyMusicLibraryChange(
    private val context: Context,
    private val embyMusicLibraryEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        embyMusicLibraryEnabled.value = enabled
        // The value saved here is the same one just written to state.
        context.saveEmbyMusicLibraryEnabled(enabled)
    }
}
