/*
 * Adapts a per-item content-type function to a lookup by list index.
 */
package de.brasatra.hdsky.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
    ) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
