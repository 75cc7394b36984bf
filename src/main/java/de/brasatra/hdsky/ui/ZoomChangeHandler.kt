/*
 * Writes each received value straight into the zoom state, without clamping.
 */
package de.brasatra.hdsky.ui

internal class ZoomChangeHandler(private val zoom: androidx.compose.runtime.MutableState<Float>) : (Float) -> Unit {
    override fun invoke(value: Float) {
        zoom.value = value
    }
}
