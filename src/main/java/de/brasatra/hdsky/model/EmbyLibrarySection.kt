package de.brasatra.hdsky.model

/**
 * Pairs a library with its items, empty by default, plus preview and failure flags.
 */
data class EmbyLibrarySection(
    val library: EmbyLibrary,
    val items: List<EmbyMediaItem> = emptyList(),
    val previewOnly: Boolean = false,
    val previewCount: Int? = null,
    val loadFailed: Boolean = false
)
