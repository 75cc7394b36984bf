/*
 * Maps playback ids to their owning Emby session, synchronized on the instance.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

class PlaybackSessionOwners {
    private val owners = LinkedHashMap<String, EmbySession>()

    @Synchronized
    fun remember(id: String, owner: EmbySession) {
        owners[id] = owner
        // The oldest insertion is evicted first, and re-remembering an existing id keeps its old
        // position.
        while (owners.size > 64) owners.remove(owners.keys.first())
    }

    @Synchronized
    fun owner(id: String): EmbySession? = owners[id]
}
