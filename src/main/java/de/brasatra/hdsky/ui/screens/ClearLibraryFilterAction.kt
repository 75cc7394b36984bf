/*
 * Invoking it hands onSetLibraryFilter a new EmbyLibraryFilter built with its default arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyLibraryFilter

private class ClearLibraryFilterAction(
    private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSetLibraryFilter(EmbyLibraryFilter())
    }
}
