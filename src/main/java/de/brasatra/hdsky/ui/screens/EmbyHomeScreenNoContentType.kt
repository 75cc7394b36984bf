/*
 * Content-type function that returns null for any item.
 */
package de.brasatra.hdsky.ui.screens

internal object EmbyHomeScreenNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
