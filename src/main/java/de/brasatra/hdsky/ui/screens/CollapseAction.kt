/*
 * Callback that, when invoked, calls collapse(true) on the view model.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.SecretaryViewModel

private class CollapseAction(
    private val model: SecretaryViewModel,
) : () -> Unit {

    override fun invoke() {
        model.collapse(true)
    }
}
