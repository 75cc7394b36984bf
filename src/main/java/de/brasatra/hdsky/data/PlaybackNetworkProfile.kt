/*
 * Keeps a smoothed playback bitrate for each server route in private shared preferences and turns
 * it into a selection policy. record folds each new sample into the stored value, and policy only
 * reports it while the sample is under two hours old.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import org.json.JSONObject
import java.net.URI

object PlaybackNetworkProfile {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("playback_network_v1", Context.MODE_PRIVATE)

    /**
     * Only scheme, host and port form the key, so different paths on one server share an entry,
     * and an unparseable route yields a blank key.
     */
    private fun key(route: String): String = runCatching {
        val uri = URI(route)
        val routeKey = "${uri.scheme}|${uri.host}|${uri.port}"
        heroHash(routeKey)
    }.getOrDefault("")

    fun record(context: Context, route: String, bitrate: Long) {
        if (bitrate <= 0L || route.isBlank()) return
        val store = prefs(context)
        val key = key(route)
        if (key.isBlank()) return
        val previous = runCatching { JSONObject(store.getString(key, "{}").orEmpty()).optLong("bitrate") }
            .getOrDefault(0L)
        // The old estimate is weighted 3:1, so 8_000_000 followed by a 4_000_000 sample gives
        // 7_000_000.
        val next = if (previous > 0L) (previous * 3 + bitrate) / 4 else bitrate
        val editor = store.edit().putString(
            key,
            JSONObject().put("bitrate", next).put("at", System.currentTimeMillis()).toString(),
        )
        // Keys are read before apply, so a new key is not counted yet, and the current key is
        // never among those pruned.
        val entries = store.all.keys
        if (entries.size > 32) {
            entries.filter { it != key }.take(entries.size - 32).forEach(editor::remove)
        }
        editor.apply()
    }

    fun policy(context: Context, route: String, value: EmbyPlayerPreferences): PlaybackSelectionPolicy {
        val item = runCatching { JSONObject(prefs(context).getString(key(route), "{}").orEmpty()) }
            .getOrDefault(JSONObject())
        val age = System.currentTimeMillis() - item.optLong("at")
        // A missing timestamp or a clock set backwards makes the entry stale, so the estimate
        // becomes 0.
        val fresh = age in 0..(2L * 60L * 60L * 1000L)
        return PlaybackSelectionPolicy(
            mode = value.selectionMode,
            estimatedBitrate = if (fresh) item.optLong("bitrate") else 0L,
        )
    }
}
