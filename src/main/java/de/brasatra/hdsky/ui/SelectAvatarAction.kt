/*
 * Callback for tapping a preset avatar: it selects that avatar and discards any picked bitmap.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.AvatarChoice

internal class SelectAvatarAction(
    private val item: AvatarChoice,
    private val choice: MutableState<AvatarChoice?>,
    private val source: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        choice.value = item
        // Clearing source makes the next save send a null PNG.
        source.value = null
    }
}
