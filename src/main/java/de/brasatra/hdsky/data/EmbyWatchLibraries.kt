/*
 * Defines two virtual watch libraries and builds the library picker list: the virtual entries
 * always lead, followed by the server's libraries minus playlists, blank ids and anything reusing
 * a virtual id.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary

/**
 * These ids are filtered out of the real libraries in watchLibraryChoices, so each virtual library
 * appears exactly once.
 */
const val CLASSIFIED_LIBRARY_ID = "hdsky:classified-series"

const val RECENT_LIBRARY_ID = "hdsky:recent-added"

val classifiedWatchLibrary = EmbyLibrary(
    id = CLASSIFIED_LIBRARY_ID,
    name = "已识别剧集",
    collectionType = "tvshows"
)

val recentWatchLibrary = EmbyLibrary(
    id = RECENT_LIBRARY_ID,
    name = "最近添加",
    collectionType = "hdsky-recent"
)

/**
 * Matches playlist collection types case-insensitively, or a fixed display name after trimming
 * whitespace.
 */
fun isWatchPlaylist(library: EmbyLibrary): Boolean =
    library.collectionType.equals("playlists", ignoreCase = true) ||
        library.collectionType.equals("playlist", ignoreCase = true) ||
        library.name.trim() == "播放列表"

// Virtual libraries first, then the real, non-playlist libraries without duplicates.
fun watchLibraryChoices(libraries: List<EmbyLibrary>): List<EmbyLibrary> =
    listOf(recentWatchLibrary, classifiedWatchLibrary) +
        libraries
            .filter { library ->
                library.id != CLASSIFIED_LIBRARY_ID &&
                    !isWatchPlaylist(library) &&
                    library.id != RECENT_LIBRARY_ID &&
                    library.id.isNotBlank()
            }
            .distinctBy(EmbyLibrary::id)
