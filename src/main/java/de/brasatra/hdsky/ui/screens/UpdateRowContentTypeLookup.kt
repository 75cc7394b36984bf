/*
 * Adapts a per-item content-type function to an index lookup over items; an out-of-range index
 * throws.
 */
package de.brasatra.hdsky.ui.screens

internal class UpdateRowContentTypeLookup<T>(
    private val contentType: (T?) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val item = this@UpdateRowContentTypeLookup.items[i]
        return this@UpdateRowContentTypeLookup.contentType(item)
    }
}
