/*
 * Builds one server's feed from Emby item queries and combines several servers' feeds into resume
 * cards and new-episode updates. readServerFeed runs each query through partialFeed, so a failed
 * query becomes an empty list. It then fetches parent series in batches and wraps every item as a
 * FeedItem tied to its work. buildFeedResume and buildFeedUpdates take items gathered from all
 * servers' ServerFeed results, greedily group matching ones in sorted order, and cap how many
 * results they return.
 */
package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.objects
import de.brasatra.hdsky.data.parseEmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

fun buildFeedResume(entries: List<FeedResume>): List<FeedResumeCard> {
    // Only entries that were actually started and are not (almost) finished.
    val pending = entries
        .filter {
            // An entry needs at least 10 s watched and, when its duration is known, less than 95%
            // of it; for a 3_600_000 ms episode the position must stay below 3_420_000.
            it.entry.positionMs >= 10_000 &&
                (it.entry.durationMs <= 0 ||
                    it.entry.positionMs < it.entry.durationMs * 0.95)
        }
        .sortedByDescending { it.entry.lastPlayedAt }
        .toMutableList()
    val cards = mutableListOf<FeedResumeCard>()
    // The most recently played remaining entry seeds each card, and every entry whose source
    // matches it is removed, even in other chapters, so a work yields at most one card; output
    // stops at 20 cards.
    while (pending.isNotEmpty() && cards.size < 20) {
        val first = pending.removeAt(0)
        val selectedMatches = pending.filter { first.source.matches(it.source) }
        pending.removeAll(selectedMatches.toSet())
        val sameChapter = selectedMatches.filter {
            it.source.chapter == first.source.chapter
        }
        val group = listOf(first) + sameChapter
        // Prefer the furthest progress on the same server for a copy of about the same length.
        val primary = group.filter {
            // Both durations must be positive, so if the first entry has no duration the filter is
            // empty and first stays primary; a 2_700_000 ms copy matches a 2_720_000 ms one but
            // not a 2_740_000 ms one.
            it.source.server.id == first.source.server.id &&
                it.entry.durationMs > 0 &&
                first.entry.durationMs > 0 &&
                kotlin.math.abs(it.entry.durationMs - first.entry.durationMs) < 30_000
        }.maxByOrNull { it.entry.positionMs } ?: first
        // Other servers contribute only same-chapter copies, one per server.
        val others = sameChapter
            .filter { it.source.server.id != primary.source.server.id }
            .distinctBy { it.source.server.id }
        cards += FeedResumeCard(primary, others)
    }
    return cards
}

fun buildFeedUpdates(feeds: List<ServerFeed>, following: Boolean): List<FeedUpdate> {
    val favorites = feeds.flatMap { it.favorites }
    val watched = feeds.flatMap { it.watched }
    val recent = feeds.flatMap { it.recent }
        .filter { it.added > 0 && it.item.indexNumber > 0 }
        .sortedByDescending { it.added }
    // When following, an unplayed episode passes if it matches a favorite and no watched entry, or
    // if every matching watched entry has a play time, an earlier chapter, and was played before
    // the episode was added.
    val eligible = if (!following) recent else recent.filter { episode ->
        val series = watched.filter { watch -> episode.matches(watch.first) }
        !episode.item.isPlayed && if (series.isEmpty()) {
            favorites.any { favorite -> episode.matches(favorite) }
        } else {
            series.all { (progress, watchedAt) ->
                watchedAt > 0 && episode.chapter > progress.chapter && episode.added > watchedAt
            }
        }
    }
    val pending = eligible.toMutableList()
    val updates = mutableListOf<FeedUpdate>()
    // Grouping is greedy over newest-first episodes with at most 10 updates; following picks the
    // lowest chapter as the next to watch, otherwise the highest.
    while (pending.isNotEmpty() && updates.size < 10) {
        val first = pending.removeAt(0)
        val matches = pending.filter { first.matches(it) }
        pending.removeAll(matches.toSet())
        val episodes = listOf(first) + matches
        updates += FeedUpdate(
            primary = if (following) episodes.minByOrNull(FeedItem::chapter)!! else episodes.maxByOrNull(FeedItem::chapter)!!,
            servers = episodes.distinctBy { it.server.id }.size,
            chapters = episodes.distinctBy(FeedItem::chapter).size
        )
    }
    return updates
}

suspend fun readServerFeed(
    api: EmbyApi,
    session: EmbySession,
    server: ExternalEmbyAccount,
    includePersonal: Boolean
): ServerFeed = supervisorScope {
    val rawRecent = partialFeed {
        rows(api, session, mapOf(
            "IncludeItemTypes" to "Episode", "SortBy" to "DateCreated",
            "SortOrder" to "Descending", "Limit" to "80"
        ))
    } ?: emptyList()
    val rawWatched = partialFeed {
        rows(api, session, mapOf(
            "IncludeItemTypes" to "Episode", "Filters" to "IsPlayed",
            "SortBy" to "DatePlayed", "SortOrder" to "Descending", "Limit" to "100"
        ))
    } ?: emptyList()
    // Resume and favorite queries run only when personal data is requested.
    val resumeItems = if (!includePersonal) emptyList()
    else partialFeed { api.resumeItems(session) } ?: emptyList()
    val favoriteItems = if (!includePersonal) emptyList()
    else partialFeed {
        rows(
            api,
            session,
            mapOf("IncludeItemTypes" to "Movie,Series,Video", "Filters" to "IsFavorite", "Limit" to "300")
        ).map { api.parseEmbyMediaItem(it, session) }
    } ?: emptyList()
    val media = (rawRecent + rawWatched).map { api.parseEmbyMediaItem(it, session) } + resumeItems.map { it.item }
    // Series ids come from recent, watched and resume items, deduplicated and sent 30 per request.
    val seriesIds = media.mapNotNull { it.seriesId.takeIf(String::isNotBlank) }.distinct().chunked(30)
    val parentItems = seriesIds.flatMap { ids ->
        partialFeed { rows(api, session, mapOf("Ids" to ids.joinToString(","))).map { api.parseEmbyMediaItem(it, session) } }
            ?: emptyList()
    }
    val parents = parentItems
        .associateBy { it.id }
    // If a series failed to load, the item falls back to a work derived by feedWork.
    fun source(item: EmbyMediaItem) = FeedItem(server, item, parents[item.seriesId] ?: feedWork(item))
    ServerFeed(
        resume = resumeItems.map { FeedResume(source(it.item), it) },
        favorites = favoriteItems.map(::source),
        recent = rawRecent.map { source(api.parseEmbyMediaItem(it, session)) },
        watched = rawWatched.map { raw ->
            val entry = source(api.parseEmbyMediaItem(raw, session))
            // LastPlayedDate from UserData wins; a blank value falls back to DatePlayed, and an
            // unparsable date becomes 0.
            val date = raw.optJSONObject("UserData")?.optString("LastPlayedDate").orEmpty()
                .ifBlank { raw.optString("DatePlayed") }
            entry to epoch(date)
        },
        works = parents
    )
}

private suspend fun rows(api: EmbyApi, session: EmbySession, query: Map<String, String>): List<JSONObject> {
    // Keys in query replace the base keys because the right-hand map wins in plus.
    val data = api.hybridRaw(
        session,
        "Users/${session.userId}/Items",
        mapOf("Recursive" to "true", "Fields" to "DateCreated,ProviderIds,ProductionYear,SeriesName", "EnableUserData" to "true") + query
    )
    return data.getJSONArray("Items").objects()
}

// A failing part of the feed yields null instead of failing the whole feed; cancellation still propagates.
private suspend fun <T> partialFeed(block: suspend () -> T): T? =
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        null
    }

fun feedWork(item: EmbyMediaItem): EmbyMediaItem =
    if (item.type.equals("Episode", true) && item.seriesId.isNotBlank()) {
        item.copy(
            id = item.seriesId,
            name = item.seriesName,
            type = "Series",
            indexNumber = 0,
            providerIds = emptyMap()
        )
    } else {
        item
    }

/**
 * Returns 0 for any string Instant.parse rejects, which fails the watchedAt > 0 check in
 * buildFeedUpdates.
 */
internal fun epoch(value: String): Long =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
