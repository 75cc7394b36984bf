/*
 * Season record: only id and name are required, every other field defaults to empty or zero.
 */
package de.brasatra.hdsky.model

data class EmbySeason(
    val id: String,
    val name: String,
    val indexNumber: Int = 0,
    val posterUrl: String = "",
    val episodes: List<EmbyMediaItem> = emptyList(),
    val versionLabel: String = "",
    val seriesId: String = "",
    val episodeCount: Int = 0,
    val pageIndex: Int = 0,
)
