package de.brasatra.hdsky.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and the key function sees only the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
