/*
 * Keeps the expanded flag in a MutableState supplied by the caller; the handle and menu bounds are
 * plain fields that Compose does not observe.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class FloatingMenuState(private val open: MutableState<Boolean>) {
    var expanded: Boolean
        get() = open.value
        set(value) {
            open.value = value
        }
    var handleBounds: Rect? = null
    var menuBounds: Rect? = null
}
