/*
 * Maps an index to the content type of the string at that position.
 */
package de.brasatra.hdsky.ui.screens

private class SecretaryDropTextContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
