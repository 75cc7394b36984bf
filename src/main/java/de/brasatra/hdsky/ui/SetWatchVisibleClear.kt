/*
 * Clears the details controller when invoked as a no-argument callback.
 */
package de.brasatra.hdsky.ui

internal class SetWatchVisibleClear(
    private val details: EmbyDetailsController
) : () -> Unit {
    override fun invoke() = details.clear()
}
