/*
 * No-argument callback that opens one fixed version, copied with explicitVersionSelection set to
 * true.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal class OpenVersionAction(
    private val onOpenItem: Function1<EmbyMediaItem, Unit>,
    private val version: EmbyMediaItem
) : Function0<Unit> {
    override fun invoke() {
        onOpenItem(version.copy(explicitVersionSelection = true))
    }
}
