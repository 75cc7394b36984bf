/*
 * Binds one media item to the open callback, so a no-argument handler calls onOpenItem(item).
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class EmbyHomeScreenOpenItemAction(private val onOpenItem: (EmbyMediaItem) -> Unit, private val item: EmbyMediaItem) : Function0<Unit> {
    override operator fun invoke(): Unit {
        onOpenItem(item)
    }

}
