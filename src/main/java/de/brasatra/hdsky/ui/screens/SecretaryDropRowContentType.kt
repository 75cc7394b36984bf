/*
 * Maps a row index to the content type of that row's choice list; an out-of-range index throws.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.SecretaryChoice

private class SecretaryDropRowContentType(
    private val contentType: (List<SecretaryChoice>) -> Any?,
    private val items: List<List<SecretaryChoice>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
