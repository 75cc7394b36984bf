/*
 * Keeps per-owner hidden flags for recent items in SharedPreferences. Each owner's string set sits
 * under a key derived from a SHA-256 hex digest of the owner string. Each item maps to two
 * markers: its id and a work key made from mediaGroupKey plus its tmdb, tvdb and imdb ids.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyMediaItem
import java.security.MessageDigest

internal class EmbyRecentVisibility(private val preferences: SharedPreferences, private val identity: (EmbyMediaItem) -> EmbyMediaItem = { it.resumeWorkIdentity() }) {
  private fun key(owner: String): String = "recent_hidden_" + MessageDigest.getInstance("SHA-256")
    .digest(owner.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
  // Provider names are matched case-insensitively and sorted, so map order does not change the
  // work marker.
  private fun keys(item: EmbyMediaItem): Set<String> {
    val normalized = identity(item)
    val provider = normalized.providerIds.filterKeys { it.lowercase() in setOf("tmdb", "tvdb", "imdb") }
      .toSortedMap().entries.joinToString("|") { "${it.key.lowercase()}=${it.value}" }
    return setOf("id:${normalized.id}", "work:${mediaGroupKey(normalized)}|$provider")
  }
  fun hidden(owner: String, item: EmbyMediaItem): Boolean {
    val requested = keys(item)
    // An item is hidden if either marker is present, so hiding one copy also hides others that
    // share its work key.
    return requested.isNotEmpty() && requested.any { it in preferences.getStringSet(key(owner), emptySet()).orEmpty() }
  }
  fun setHidden(owner: String, item: EmbyMediaItem, value: Boolean) {
    // The set is copied before it is changed, because Android forbids mutating the set returned by
    // getStringSet.
    val updated = preferences.getStringSet(key(owner), emptySet()).orEmpty().toMutableSet().apply {
      val requested = keys(item)
      if (value) addAll(requested) else removeAll(requested)
    }
    preferences.edit().putStringSet(key(owner), updated).apply()
  }
}
