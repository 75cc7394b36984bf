/*
 * Slider callback that truncates the float position to whole megabytes and stores the result of
 * normalizePlaybackCacheSizeMb.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.media.normalizePlaybackCacheSizeMb

internal class CacheSizeSetter(
    private val cacheSizeMb: MutableState<Int>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        cacheSizeMb.value = normalizePlaybackCacheSizeMb(value.toInt())
    }
}
