package de.brasatra.hdsky.model

/**
 * One address of the same Emby server; url is the normalised base URL.
 */
data class EmbyRoute(
    val id: String,
    val name: String,
    val url: String,
)
