/*
 * A callback that does nothing and returns Unit.
 */
package de.brasatra.hdsky.ui.screens

internal data object EmptyAction1 : () -> Unit {
    override fun invoke() = Unit
}
