/*
 * Stateless (Int) callback that ignores its index and does nothing.
 */
package de.brasatra.hdsky.ui.screens

private object EmbyScreenIntCallback : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
