package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONObject

/**
 * Version labels worked out from PlaybackInfo (source name and streams), kept per server, user and
 * item in emby_preferences, so that list items without stream details show the same label later.
 */
class EmbyVersionLabelCache(private val preferences: SharedPreferences) {
    private val labels: JSONObject by lazy {
        runCatching { JSONObject(preferences.getString(KEY, "{}").orEmpty()) }.getOrElse { JSONObject() }
    }

    private fun key(session: EmbySession, itemId: String) = heroHash("${session.serverUrl}|${session.userId}|$itemId")

    @Synchronized fun item(session: EmbySession, item: EmbyMediaItem): EmbyMediaItem {
        if (item.catalogLabel.isNotBlank()) return item
        val cached = labels.optString(key(session, item.id))
        return if (cached.isBlank()) item else item.copy(catalogLabel = cached)
    }

    @Synchronized fun label(
        session: EmbySession,
        item: EmbyMediaItem,
        mediaSourceId: String,
        mediaSourceName: String,
        streams: List<EmbyMediaStreamInfo>,
    ): String? {
        val label = mediaVersionLabel(item, mediaSourceName, streams).takeIf { it.isNotBlank() } ?: return null
        // Only the label of an item's own (or only) source is remembered for the item.
        if (mediaSourceId.isBlank() || mediaSourceId == item.id || item.versions.isEmpty()) {
            labels.put(key(session, item.id), label)
            while (labels.length() > MAX_ENTRIES) labels.remove(labels.keys().next())
            preferences.edit().putString(KEY, labels.toString()).apply()
        }
        return label
    }

    private companion object {
        const val KEY = "emby_version_labels"
        const val MAX_ENTRIES = 2000
    }
}

/** Search answers without a primary image are left out, unless nothing else is left. */
internal fun List<EmbyMediaItem>.filterEmbySearchPosters(): List<EmbyMediaItem> =
    filter { it.imageTag.isNotBlank() }.ifEmpty { this }
