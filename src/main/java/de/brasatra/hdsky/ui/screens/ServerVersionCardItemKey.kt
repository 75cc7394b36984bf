/*
 * Turns a per-item key lambda into an index lookup over items.
 */
package de.brasatra.hdsky.ui.screens

private class ServerVersionCardItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
