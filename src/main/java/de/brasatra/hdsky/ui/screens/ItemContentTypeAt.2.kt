package de.brasatra.hdsky.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Does the same lookup as ItemKeyAt, but here a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
