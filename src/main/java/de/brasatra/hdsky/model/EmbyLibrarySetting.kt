/*
 * Pairs a library with a visibility flag; new settings start visible.
 */
package de.brasatra.hdsky.model

data class EmbyLibrarySetting(
    val library: EmbyLibrary,
    val visible: Boolean = true,
)
