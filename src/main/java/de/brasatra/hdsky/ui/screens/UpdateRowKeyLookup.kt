/*
 * Adapts a per-item key function to an index lookup over the stored list.
 */
package de.brasatra.hdsky.ui.screens

internal class UpdateRowKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val item = this@UpdateRowKeyLookup.items[i]
        return this@UpdateRowKeyLookup.key(item)
    }
}
