/*
 * Maps a list index to the content type of the item at that index.
 */
package de.brasatra.hdsky.ui.screens

class ExternalLibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
