/*
 * Passes changed library settings on to the view model's libraryCloudSync through its changed
 * method.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySetting

internal class LibraryCloudChangeCallback(
    private val viewModel: EmbyViewModel,
) : (List<EmbyLibrarySetting>) -> Unit {
    override fun invoke(settings: List<EmbyLibrarySetting>) {
        viewModel.libraryCloudSync.changed(settings)
    }
}
