/*
 * Stateless item callback that ignores its media item and does nothing.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private object EmbyScreenItemCallback : (EmbyMediaItem) -> Unit {
    override fun invoke(it: EmbyMediaItem) = Unit
}
