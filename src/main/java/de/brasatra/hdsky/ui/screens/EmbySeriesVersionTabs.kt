/*
 * Builds the version picker for a series that exists as several Emby items, each treated as a
 * version with its own seasons. Both the card list and the season choices match seasons across
 * versions by season number, and the current season decides which version card is selected.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.data.mediaVersionLabel
import de.brasatra.hdsky.data.orderedMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason

/**
 * Takes the version's season with the same index number as the current one, or its first season
 * when nothing is current; returns null when the version has none.
 */
fun versionSeasonTarget(
    seasons: List<EmbySeason>,
    seriesId: String,
    current: EmbySeason?,
): EmbySeason? {
    val source = seasons.filter { it.seriesId == seriesId }
    if (current == null) return source.firstOrNull()
    return source.firstOrNull { it.indexNumber == current.indexNumber }
}

/**
 * Clicking a card passes the matched season's id, not the version's id, to select.
 */
@Composable
fun EmbySeriesVersionTabs(
    versions: List<EmbyMediaItem>,
    seasons: List<EmbySeason>,
    season: EmbySeason?,
    serverLabel: String = "HDSky",
    select: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Duplicate ids and versions with no matching season are dropped before ordering, so
            // every card shown has a target.
            val versionCards = orderedMediaVersions(
                versions.distinctBy { it.id }.filter { versionSeasonTarget(seasons, it.id, season) != null },
            ) { version ->
                val target = versionSeasonTarget(seasons, version.id, season)
                // The ordering key keeps the placeholder label, while the card text below skips it
                // and any blank versionLabel.
                target?.episodes?.firstOrNull()?.mediaVersionLabel() ?: target?.versionLabel ?: version.mediaVersionLabel()
            }
            items(versionCards, key = { it.id }) { version ->
                val target = versionSeasonTarget(seasons, version.id, season)
                // The season's seriesId is compared with the version id, so a version is selected
                // when the current season belongs to it.
                val selected = season?.seriesId == version.id
                EmbyVersionCard(
                    label = "$serverLabel · ${
                        target?.episodes?.firstOrNull()?.episodeVersionFormat()
                            ?: target?.versionLabel?.ifBlank { null }
                            ?: version.mediaVersionLabel()
                    }",
                    library = version.versionLibraryName,
                    selected = selected,
                    enabled = target != null,
                    onClick = { target?.let { select(it.id) } },
                )
            }
        }
    }
}

/**
 * The stable sort puts the current series' seasons first, so distinctBy keeps them. For example,
 * A1, A2, B1 with current B gives B1, A2.
 */
fun seriesSeasonChoices(
    seasons: List<EmbySeason>,
    current: EmbySeason?,
): List<EmbySeason> =
    orderedMediaVersions(seasons) { it.versionLabel }
        .sortedWith(
            compareByDescending<EmbySeason> { it.seriesId == current?.seriesId }
        )
        .distinctBy { it.indexNumber }
        .sortedBy { it.indexNumber }

// Returns null when the label is still the "pending" placeholder.
private fun EmbyMediaItem.episodeVersionFormat(): String? =
    mediaVersionLabel().takeIf { it != "版本信息待获取" }
