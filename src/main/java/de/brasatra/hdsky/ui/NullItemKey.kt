/*
 * Key function that returns null for every item.
 */
package de.brasatra.hdsky.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
