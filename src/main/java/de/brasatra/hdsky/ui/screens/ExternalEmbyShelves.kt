/*
 * Renders the external Emby server section: a list of a server's libraries, a horizontal poster
 * shelf per library, and each poster's artwork. Each level loads its data with `produceState`
 * keyed on the user id, the connections version and the server's route URL, so a change to any of
 * them reloads everything below it. Every read goes through `runRead`, which turns failures into
 * `Result` but lets cancellation through. Two shared semaphores cap concurrent work across all
 * shelves: one for library and page reads, one for images.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalEmbyError
import de.brasatra.hdsky.data.external.ExternalLibrary
import de.brasatra.hdsky.data.external.ExternalMediaPage
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkyMuted

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Library id that marks the virtual recently-added shelf; `ExternalLibraryRow` compares against it
 * to switch to a cross-library query with a larger limit and name-based de-duplication.
 */
internal const val EXTERNAL_RECENT_ID = "hdsky.virtual.recently-added"

@Composable
internal fun ExternalServerLibraries(shelves: ExternalShelves, server: ExternalEmbyAccount) {
    // Bumping this restarts the library read below and, because it is passed as `retry`, every
    // row's page read too.
    var retryToken by remember { mutableIntStateOf(0) }
    // Null means the read has not finished. Because `produceState` keeps its state across key
    // changes, an earlier result stays visible until a restarted read replaces it.
    val libraries by produceState<Result<List<ExternalLibrary>>?>(
        null,
        shelves.uid,
        shelves.state.connectionsVersion,
        shelves.routeUrl(server),
        retryToken
    ) {
        value = runRead {
            previewRequests.withPermit {
                shelves.media.libraries(shelves.uid, server, shelves.routeUrl(server))
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val loaded = libraries?.getOrNull()
        // Order matters: null is still loading, a failed `Result` gives null `loaded`, and only
        // then is emptiness checked.
        when {
            libraries == null -> Text("${server.label} · 正在读取媒体库", color = HDSkyMuted)

            loaded == null -> Row(verticalAlignment = Alignment.Top) {
                Text(
                    "${server.label} · ${externalError(libraries?.exceptionOrNull())}",
                    color = HDSkyMuted,
                    modifier = Modifier.weight(1f)
                )
                // The only way to recover from a failed library read without a key change.
                TextButton(onClick = { retryToken++ }) { Text("重试") }
            }
            loaded.isEmpty() -> Text("${server.label} · 无可访问媒体库", color = HDSkyMuted)

            else -> loaded.forEach { library ->
                key(library.id) {
                    // Keyed by library id so each row keeps its own page state when the list
                    // reorders.
                    ExternalLibraryRow(
                        shelves = shelves,
                        server = server,
                        library = library,
                        retry = retryToken
                    )
                }
            }
        }
    }
}

@Composable
internal fun ExternalLibraryRow(
    shelves: ExternalShelves,
    server: ExternalEmbyAccount,
    library: ExternalLibrary,
    retry: Int
) {
    val recentlyAdded = library.id == EXTERNAL_RECENT_ID
    val page by produceState<ExternalMediaPage?>(
        null,
        shelves.uid,
        shelves.state.connectionsVersion,
        shelves.routeUrl(server),
        retry
    ) {
        // A failed read collapses to null, which the header shows as no count and which hides the
        // poster row.
        value = runRead {
            previewRequests.withPermit {
                shelves.media.page(
                    shelves.uid,
                    server,
                    libraryId = library.id.takeUnless { recentlyAdded },
                    limit = if (recentlyAdded) 20 else 8,
                    routeUrl = shelves.routeUrl(server)
                )
            }
        }.getOrNull()
    }
    // The recently-added shelf counts distinct type/name pairs among the loaded titles, so two
    // entries of the same series give a count of 1. Other shelves use the page's own count.
    val count = if (recentlyAdded) page?.titles?.distinctBy { it.type to it.name }?.size else page?.count
    MediaLibraryShelfHeader(
        title = "${library.title} · ${server.label}",
        count = count,
        open = { shelves.onOpen(ExternalMediaPageTarget(server, library)) }
    )
    // Returns after the header, so loading, failed and empty pages show only the header.
    val titles = page?.titles?.takeIf { it.isNotEmpty() } ?: return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Including the year here means two titles with the same type and name but years 2020 and
        // 2021 show as two posters, while the count above still says 1.
        val displayed = if (recentlyAdded) {
            titles.distinctBy { Triple(it.type, it.name, it.year) }
        } else {
            titles.distinctBy { it.id }
        }
        items(displayed.size, key = { displayed[it].id }) { index ->
            val title = displayed[index]
            ExternalPoster(
                shelves = shelves,
                item = ExternalMediaRef(server, title),
                onClick = { shelves.onOpen(ExternalMediaPageTarget(server, library, title)) }
            )
        }
    }
}

@Composable
internal fun ExternalPoster(
    shelves: ExternalShelves,
    item: ExternalMediaRef,
    grid: Boolean = false,
    onClick: () -> Unit
) {
    val title = item.title
    // A year that does not parse as an integer, such as an empty string, becomes 0.
    PosterMediaCard(
        item = EmbyMediaItem(
            id = title.id,
            name = title.name,
            type = title.type,
            year = title.year.toIntOrNull() ?: 0
        ),
        onClick = onClick,
        grid = grid
    ) { modifier ->
        Box(modifier) {
            ServerArtwork(shelves, item, Modifier.matchParentSize())
            // Only type "Series", in any letter case, gets the badge.
            if (title.type.equals("Series", ignoreCase = true)) {
                MediaPosterBadge("剧集", Modifier.align(Alignment.TopEnd))
            }
        }
    }
}

@Composable
internal fun ServerArtwork(
    shelves: ExternalShelves,
    item: ExternalMediaRef,
    modifier: Modifier,
    landscape: Boolean = false
) {
    // Keyed on server and title ids as well as orientation, so a recycled poster slot reloads when
    // it shows a different item.
    val bitmap by produceState<Bitmap?>(
        null,
        shelves.uid,
        shelves.state.connectionsVersion,
        shelves.routeUrl(item.server),
        item.server.id,
        item.title.id,
        landscape
    ) {
        value = runRead {
            imageRequests.withPermit {
                shelves.media.poster(shelves.uid, item, shelves.routeUrl(item.server), landscape)
            }
        }.getOrNull()
    }
    // The fallback poster is shown both while loading and when the image read fails.
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier
        )
    } ?: EmbyFallbackPoster(item.title.type, modifier)
}

/**
 * Only an `ExternalEmbyError` with status 401 gets the session message. Every other error,
 * including null, gets the generic unavailable text.
 */
internal fun externalError(error: Throwable?): String = when {
    error is ExternalEmbyError && error.status == 401 -> "会话失效或已移除"
    else -> "服务器暂不可用"
}

/**
 * Inline, so `block` can call suspending functions such as `withPermit` from the caller's
 * coroutine.
 */
internal suspend inline fun <T> runRead(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

/**
 * Top-level and shared by every shelf, so at most three library or page reads and four image reads
 * run at once.
 */
private val previewRequests = Semaphore(3)
private val imageRequests = Semaphore(4)
