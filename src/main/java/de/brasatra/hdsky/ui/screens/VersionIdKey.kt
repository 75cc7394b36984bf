/*
 * Key function that uses each version's id as its key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal object VersionIdKey : Function1<EmbyMediaItem, Any?> {
    override fun invoke(version: EmbyMediaItem): Any? = version.id
}
