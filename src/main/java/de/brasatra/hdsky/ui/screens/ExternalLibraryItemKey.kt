/*
 * Maps a list index to the key of the item at that index.
 */
package de.brasatra.hdsky.ui.screens

class ExternalLibraryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
