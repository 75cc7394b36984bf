/*
 * Builds a paged summary-detail request from a directory ticket's token and an item's id and
 * content version, sends it through exchange, and returns the raw JSON reply.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import org.json.JSONObject

internal suspend fun EmbyHybridRepository.detailsRawRequest(
    ticket: EmbyHybridRepository.DirectoryTicket,
    item: EmbyMediaItem,
    season: Int?,
    page: Int,
    episode: Int?,
): JSONObject = exchange(
    JSONObject().put("phase", "summary-detail").put("summaryToken", ticket.token).put("itemId", item.id)
        .put("contentVersion", item.directoryContentVersion).put("paged", true).put("season", season ?: -1).put("page", page)
        .put("episode", episode ?: -1),
)
