/*
 * Holds an id, a label and stream infos, empty by default.
 */
package de.brasatra.hdsky.model

data class EmbyCatalogSource(
    val id: String,
    val label: String,
    val streams: List<EmbyMediaStreamInfo> = emptyList(),
)
