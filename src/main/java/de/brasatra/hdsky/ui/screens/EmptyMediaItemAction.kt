/*
 * A single shared callback that accepts a media item and does nothing.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private object EmptyMediaItemAction : (EmbyMediaItem) -> Unit {
    override fun invoke(itemToOpen: EmbyMediaItem) {
    }
}
