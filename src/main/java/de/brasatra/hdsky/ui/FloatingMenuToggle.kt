/*
 * Flips the menu's expanded flag on each call, opening or closing it.
 */
package de.brasatra.hdsky.ui

internal class FloatingMenuToggle(
    private val state: FloatingMenuState,
) : () -> Unit {
    override fun invoke(): Unit {
        state.expanded = !state.expanded
    }
}
