/*
 * Stateless callback taking an item and a flag that ignores both.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private object EmbyScreenPendingCallback : (EmbyMediaItem, Boolean) -> Unit {
    override fun invoke(item: EmbyMediaItem, pending: Boolean) = Unit
}
