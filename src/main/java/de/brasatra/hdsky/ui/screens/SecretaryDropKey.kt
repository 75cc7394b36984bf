/*
 * Turns a list index into the key of the string at that position.
 */
package de.brasatra.hdsky.ui.screens

private class SecretaryDropKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
