package de.brasatra.hdsky.model

/**
 * A library (view or virtual folder) of the Emby server; locations are the folder paths that
 * Library/VirtualFolders reports, empty when the server did not list them.
 */
data class EmbyLibrary(
    val id: String,
    val name: String,
    val collectionType: String = "",
    val locations: List<String> = emptyList(),
)
