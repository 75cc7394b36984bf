/*
 * An Int callback that ignores its argument and does nothing.
 */
package de.brasatra.hdsky.ui.screens

private object NoOpIntCallback : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
