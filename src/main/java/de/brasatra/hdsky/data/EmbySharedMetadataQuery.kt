/*
 * Builds a provider lookup request from an Emby item, or returns null when the item can't name a
 * work. It filters by type, then picks a movie or tv kind, with the directory kind ranking first.
 * It cleans the title and, for movies only, finds a year. IDs come from the directory WorkID when
 * one is set and otherwise from the item's provider IDs.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Shared metadata request for an Emby item.
 *
 * Holds the media type, cleaned title, year and TMDB/IMDB IDs taken from the item, so items that
 * describe the same work produce one provider request key.
 */
internal data class EmbySharedMetadataQuery(
    val kind: String,
    val title: String,
    val year: Int,
    val tmdb: String,
    val imdb: String,
) {
    /**
     * Empty fields stay as empty slots, so a movie with no IMDB ID gives "movie|Some
     * Movie|2019|603|".
     */
    val key: String get() = listOf(kind, title, year.toString(), tmdb, imdb).joinToString("|")

    companion object {
        fun from(item: EmbyMediaItem): EmbySharedMetadataQuery? {
            if (item.type.lowercase() !in sequenceOf("movie", "video", "series", "episode", "season")) return null
            val episodeLike = item.type.lowercase() == "episode" || item.type.lowercase() == "season"
            // An episode or season is identified through its series, so without a series name
            // there is nothing to key on.
            if (episodeLike && item.seriesName.isBlank()) return null
            val episodeName = classifiedEpisode(item)
            val directoryMediaType = item.directoryKind
            // The directory kind is checked first, so a directory "movie" wins even over a
            // classified episode.
            val mediaKind = when {
                directoryMediaType == "movie" -> "movie"
                directoryMediaType == "tv" -> "tv"
                episodeName != null -> "tv"
                item.type.lowercase() in sequenceOf("series", "episode", "season") -> "tv"
                else -> "movie"
            }
            val displayName = episodeName?.title ?: if (episodeLike) item.seriesName else item.name
            val identityName = if (mediaKind == "tv") cleanMediaSeriesTitle(displayName) else displayName
            // Everything from the first year, resolution or source token onward is cut off, so
            // "Some.Movie.2019.1080p.BluRay" becomes "Some.Movie" and then "Some Movie".
            val title = identityName
                .replace(Regex("""(?i)[ ._\-\[(]+(?:19\d{2}|20\d{2}|2160p|1080p|720p|bluray|web[ .\-]?dl|remux)\b.*$"""), "")
                .replace('.', ' ')
                .replace('_', ' ')
                .trim()
            if (title.isEmpty()) return null
            // The year needs a separator before it and an end, separator or ")" after it, so
            // "Some.Movie.2019.1080p" gives 2019; a name with no match gives 0.
            val parsedYear = Regex("""(?<=[ ._])(?:19|20)\d{2}(?=$|[ ._)])""")
                .find(displayName)?.value?.toIntOrNull() ?: 0
            // TV keys always carry year 0; a movie prefers a positive item year over the parsed
            // one.
            val year = if (mediaKind == "tv") 0 else item.year?.takeIf { it > 0 } ?: parsedYear
            val directoryWorkID = item.directoryCanonicalWorkID.ifBlank { item.directoryWorkID }
            // The canonical WorkID is used when set, and only an ID of the chosen kind matches, so
            // "tmdb:movie:603" gives "603" for a movie and nothing for tv.
            val requestedEpisode = Regex("""^tmdb:$mediaKind:([1-9]\d*)$""").matchEntire(directoryWorkID)?.groupValues?.get(1).orEmpty()
            val requestedImdb = Regex("""^imdb:$mediaKind:(tt\d+)$""").matchEntire(directoryWorkID)?.groupValues?.get(1).orEmpty()
            // A directory WorkID without a TMDB or IMDB ID of the matching kind gives no shared key.
            if (item.directoryWorkID.isNotBlank() && requestedEpisode.isBlank() && requestedImdb.isBlank()) return null
            // Provider IDs are read only for plain items, so episodes and seasons key by title
            // alone.
            val itemType = !episodeLike && episodeName == null
            val ids = if (itemType) {
                item.providerIds.mapKeys { it.key.lowercase() }
            } else {
                emptyMap()
            }
            // With a directory WorkID, IDs come only from it and provider IDs are ignored.
            val tmdb = if (item.directoryWorkID.isNotBlank()) requestedEpisode else ids["tmdb"]?.takeIf { it.matches(Regex("""^[1-9]\d*$""")) }.orEmpty()
            val imdb = if (item.directoryWorkID.isNotBlank()) requestedImdb else ids["imdb"]?.takeIf { it.matches(Regex("""^tt\d+$""")) }.orEmpty()
            return EmbySharedMetadataQuery(
                kind = mediaKind,
                title = title,
                year = year,
                tmdb = tmdb,
                imdb = imdb,
            )
        }
    }
}
