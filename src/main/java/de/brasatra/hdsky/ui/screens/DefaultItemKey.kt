/*
 * Key function that ignores its argument and always returns null.
 */
package de.brasatra.hdsky.ui.screens

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Void? = null
}
