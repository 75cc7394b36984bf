/*
 * A content-type function that returns null for every item.
 */
package de.brasatra.hdsky.ui.screens

private object ServerVersionCardNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
