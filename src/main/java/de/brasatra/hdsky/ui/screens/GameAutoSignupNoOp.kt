/*
 * A result callback for auto-signup that ignores the Boolean it receives.
 */
package de.brasatra.hdsky.ui.screens

internal object GameAutoSignupNoOp : (Boolean) -> Unit {
    override fun invoke(result: Boolean) = Unit
}
