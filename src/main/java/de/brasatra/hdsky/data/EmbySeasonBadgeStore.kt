package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Season numbers of 0 or below are dropped, and repeats across the item and its versions collapse.
 */
internal fun knownMediaSeasonNumbers(item: EmbyMediaItem): Set<Int> = (
    item.catalogSeasonNumbers + rawMediaVersions(item).mapNotNull {
        it.catalogSeasonNumbers + listOfNotNull(classifiedEpisode(it)?.season)
    }.flatten()
).filter { it > 0 }.toSet()
