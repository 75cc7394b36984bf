/*
 * An item callback that ignores both the item and the flag.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private object NoOpItemCallback : (EmbyMediaItem, Boolean) -> Unit {
    override fun invoke(item: EmbyMediaItem, fromClientStartup: Boolean) {}
}
