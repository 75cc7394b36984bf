/*
 * Returns an entry's storageKey, the same key DragPointerChange matches list items by.
 */
package de.brasatra.hdsky.ui.screens

internal data object EntryStorageKey : (LobbyEntry) -> Any? {
    override fun invoke(it: LobbyEntry) = it.storageKey
}
