/*
 * A file-private dismiss callback that does nothing when invoked.
 */
package de.brasatra.hdsky.ui.screens

private object GameDetailDismissAction : () -> Unit {
    override fun invoke() = Unit
}
