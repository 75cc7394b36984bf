/*
 * Calls move on the layout with the given id and a step of -1.
 */
package de.brasatra.hdsky.ui.screens

private class MoveLibraryUpAction(
	private val layout: UnifiedWatchLibraries,
) : (String) -> Unit {
	override fun invoke(id: String) = layout.move(id, -1)
}
