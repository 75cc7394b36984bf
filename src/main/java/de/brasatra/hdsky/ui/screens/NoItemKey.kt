/*
 * Key function that returns null whatever item it is given.
 */
package de.brasatra.hdsky.ui.screens

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
