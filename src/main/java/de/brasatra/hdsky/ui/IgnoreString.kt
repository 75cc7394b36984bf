/*
 * A string callback that accepts any value and does nothing with it.
 */
package de.brasatra.hdsky.ui

internal object IgnoreString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
