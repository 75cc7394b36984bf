/*
 * Turns an Emby resume response into history entries. Each object in the Items array is parsed by
 * the supplied parseItem and reduced to its playback episode. An entry is kept only if it has an
 * Id and a positive playback position. Its last-played time comes from UserData.LastPlayedDate,
 * then from DatePlayed, and is otherwise zero.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.time.Instant
import org.json.JSONObject

/**
 * Emby ticks are 100 ns, so 36,000,000,000 ticks become 3,600,000 ms.
 */
private const val TICKS_PER_MILLISECOND = 10_000L

fun parseEmbyResumeEntries(
    root: JSONObject,
    session: EmbySession,
    parseItem: (JSONObject, EmbySession) -> EmbyMediaItem,
): List<EmbyHistoryEntry> {
    val items = root.optJSONArray("Items")
        ?: throw EmbyApiException("Emby 继续观看响应缺少 Items")
    val entries = ArrayList<EmbyHistoryEntry>()
    for (index in 0 until items.length()) {
        val data = items.optJSONObject(index) ?: continue
        val item = parseItem(data, session).playbackEpisode()
        if (data.isNull("Id") || item.id.isBlank()) continue

        val userData = data.optJSONObject("UserData")
        val positionTicks = userData?.optLong("PlaybackPositionTicks", 0) ?: 0L
        val positionMillis = positionTicks / TICKS_PER_MILLISECOND
        // Entries with no UserData, or with under 10,000 ticks (which truncate to 0), are dropped.
        if (positionMillis <= 0) continue

        val lastPlayedAt = userData
            ?.optString("LastPlayedDate")
            ?.toEpochMillis()
            ?: data.optString("DatePlayed").toEpochMillis()
            ?: 0L

        entries += EmbyHistoryEntry(
            item = item,
            positionMs = positionMillis,
            durationMs = item.runtimeTicks.coerceAtLeast(0) / TICKS_PER_MILLISECOND,
            lastPlayedAt = lastPlayedAt,
        )
    }
    return entries
}

private fun String.toEpochMillis(): Long? {
    val value = trim().takeIf { it.isNotBlank() } ?: return null
    // Blank or unparseable ISO-8601 text yields null, which lets the caller fall through to the
    // next date source.
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}
