/*
 * Forwards each invocation unchanged to the supplied routes callback.
 */
package de.brasatra.hdsky.ui.screens

private class OpenRoutesAction(
	private val onOpenRoutes: () -> Unit,
) : () -> Unit {
	override fun invoke() = onOpenRoutes()
}
