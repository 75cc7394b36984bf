/*
 * A no-argument callback that does nothing when invoked.
 */
package de.brasatra.hdsky.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
