/*
 * A result callback for auto-start that ignores the Boolean it receives.
 */
package de.brasatra.hdsky.ui.screens

internal object GameAutoStartNoOp : (Boolean) -> Unit {
    override fun invoke(result: Boolean) = Unit
}
