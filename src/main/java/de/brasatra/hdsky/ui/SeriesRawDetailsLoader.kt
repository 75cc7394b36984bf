/*
 * Takes the first grouped version as the series details, or item when grouping yields none.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem

private class SeriesRawDetailsLoader(
    private val versions: List<EmbyMediaItem>,
    private val item: EmbyMediaItem
) {
    suspend fun run(): EmbyMediaItem = groupMediaVersions(versions).firstOrNull() ?: item
}
