/*
 * Fetches the version labels for one server choice and episode, then stores them in the shared
 * formats map under the server id.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.data.external.ServerTitle
import de.brasatra.hdsky.model.EmbyMediaItem
import java.util.concurrent.CancellationException

private suspend fun loadServerVersions(
    formats: SnapshotStateMap<String, List<ServerFormat>>,
    choice: ServerTitle,
    viewing: ExternalViewing,
    uid: Long,
    episode: EmbyMediaItem?,
    selected: String
) {
    val id = choice.server.id
    // Cancellation propagates; any other failure stores an empty list
    val res = try {
        viewing.versionLabels(
            uid,
            choice,
            episode,
            choice.server.id == selected
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    // Writing the key even for an empty list marks loading as done, so the card drops its loading
    // hint.
    formats[id] = res
}
