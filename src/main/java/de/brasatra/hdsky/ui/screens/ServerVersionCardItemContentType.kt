/*
 * Turns a per-item content-type lambda into an index lookup over items.
 */
package de.brasatra.hdsky.ui.screens

private class ServerVersionCardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
