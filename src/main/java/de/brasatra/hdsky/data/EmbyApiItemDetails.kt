/*
 * Loads one media item for the session's user, asking for an explicit field list, and converts the
 * JSON through parseItem. A lenient variant for history entries turns any non-cancellation failure
 * from itemDetails into null.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

internal suspend fun EmbyApi.fetchItemDetails(itemId: String, session: EmbySession): EmbyMediaItem {
    // Blank ids fail fast with IllegalArgumentException before any request is built or sent.
    require(itemId.isNotBlank()) { "媒体条目 ID 不能为空" }
    // Fields lists the extra item properties to include in the response, all comma-separated in a
    // single query value.
    val url = addQuery(
        endpoint(session.serverUrl, "Users/${session.userId}/Items/$itemId"),
        mapOf(
            "Fields" to "Overview,PrimaryImageAspectRatio,ProductionYear,PremiereDate,DateCreated,Path,RunTimeTicks,MediaSources,MediaStreams,Container,VideoType,SortName,IndexNumber,ParentIndexNumber,SeriesId,SeriesName,People,UserData,ImageTags,PrimaryImageTag,BackdropImageTags,ParentBackdropItemId,ParentBackdropImageTags,ParentThumbItemId,ParentThumbImageTag",
        ),
    )
    val item = request(url = url, method = "GET", body = null, session = session)
    return parseItem(item, session)
}

/** The item's details for a history entry, or null when they cannot be read (cancellation still propagates). */
internal suspend fun EmbyApi.historyDetailsOrNull(session: EmbySession, itemId: String): EmbyMediaItem? = try {
    itemDetails(session, itemId)
} catch (error: java.util.concurrent.CancellationException) {
    throw error
} catch (_: Exception) {
    null
}
