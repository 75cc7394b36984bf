/*
 * Wraps an external Emby account and one of its libraries into a library setting, built once per
 * instance from both ids and labels.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalLibrary
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySetting

internal data class ExtraLibrary(
    val server: ExternalEmbyAccount,
    val library: ExternalLibrary,
) {
    /**
     * For example, server id "a" and library id "b" give id "mac-multi/a/b", and the title reads
     * "library title · server label".
     */
    val setting = EmbyLibrarySetting(
        EmbyLibrary("mac-multi/${server.id}/${library.id}", "${library.title} · ${server.label}"),
    )
}
