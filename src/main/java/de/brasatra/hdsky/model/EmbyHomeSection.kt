/*
 * Immutable value holding a titled item list with two boolean display flags.
 */
package de.brasatra.hdsky.model

data class EmbyHomeSection(
    val title: String,
    val items: List<EmbyMediaItem>,
    val landscape: Boolean = false,
    val grid: Boolean = false
)
