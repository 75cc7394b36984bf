package de.brasatra.hdsky.model

/**
 * Every flag off is "no filter"; the screens compare against EmbyLibraryFilter() for that.
 */
data class EmbyLibraryFilter(
    val favoritesOnly: Boolean = false,
    val unwatchedOnly: Boolean = false,
    val hdrOnly: Boolean = false,
    val ultraHdOnly: Boolean = false,
)
