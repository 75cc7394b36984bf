/*
 * A file-private action callback that does nothing when invoked.
 */
package de.brasatra.hdsky.ui.screens

private object GameDetailEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
