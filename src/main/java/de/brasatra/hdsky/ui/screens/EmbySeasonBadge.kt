/*
 * Draws a small label badge over a media poster. Episodes get no badge. Non-series items show a
 * version count only when there is more than one version. Series show a season count read from a
 * shared store, first from its cache and then from a fresh lookup, which runs again whenever the
 * store's revision changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.data.EmbySeasonBadgeStore
import de.brasatra.hdsky.data.isSeriesWork
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
fun EmbySeasonBadge(item: EmbyMediaItem, modifier: Modifier = Modifier) {
    if (item.type.equals("Episode", ignoreCase = true)) return
    if (!isSeriesWork(item)) {
        // Versions are deduplicated by id, so three versions where two share an id count as 2 and
        // show "2 版本".
        val versions = rawMediaVersions(item).distinctBy { it.id }.size
        if (versions > 1) MediaPosterBadge("$versions 版本", modifier)
        return
    }
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the same shared store is reused across recompositions.
    val store = remember(context) { EmbySeasonBadgeStore.shared(context) }
    val revision by store.revision.collectAsState()
    // Show the cached season count first, then refresh it whenever the store revision changes.
    val count by produceState(initialValue = 0, item, revision) {
        value = store.cachedCount(item)
        value = store.count(item)
    }
    // A count of 0, the initial value, or 1 shows plain "剧集". A count of 3 shows "剧集 · 3 季".
    MediaPosterBadge(if (count > 1) "剧集 · $count 季" else "剧集", modifier)
}

@Composable
fun MediaPosterBadge(label: String, modifier: Modifier) {
    // The first padding sits outside the background as a margin. The second sits inside it, giving
    // the pill its inner spacing.
    Text(
        label,
        modifier = modifier
            .padding(6.dp)
            .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(50))
            .padding(horizontal = 7.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
