/*
 * A function that ignores its argument and always returns null.
 */
package de.brasatra.hdsky.ui.screens

object ExternalLibraryNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
