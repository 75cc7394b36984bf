/*
 * Forwards a list of string-and-flag pairs to the library controller's restoreCloud unchanged.
 */
package de.brasatra.hdsky.ui

internal class CloudRestoreCallback(
    private val controller: EmbyLibraryController,
) : (List<Pair<String, Boolean>>) -> Unit {
    override fun invoke(settings: List<Pair<String, Boolean>>) {
        controller.restoreCloud(settings)
    }
}
