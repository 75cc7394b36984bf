/*
 * Key function that ignores its argument and always returns null.
 */
package de.brasatra.hdsky.ui.screens

private object SecretaryDropNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
