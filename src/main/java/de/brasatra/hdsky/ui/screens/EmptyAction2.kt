/*
 * A second callback that does nothing and returns Unit.
 */
package de.brasatra.hdsky.ui.screens

internal data object EmptyAction2 : () -> Unit {
    override fun invoke() = Unit
}
