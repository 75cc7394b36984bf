/*
 * Keeps a second Emby login in its own preferences, loads the music home lists and browse levels
 * through Users/{id}/Items queries, and plays queues through one lazily built ExoPlayer. The UI
 * reads state and playbackState, and network work goes through launchLoading, which sets loading
 * and turns failures into error text. The queue in state mirrors the player's media items index by
 * index, so every queue edit changes both in the same order. publishPlayback derives currentIndex
 * and playbackState from the player and keeps a 500 ms poll alive while music plays. Downloads are
 * pairs of id.audio and id.json files under filesDir/emby_music.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyMusicSessionStore
import de.brasatra.hdsky.data.musicItemFromJson
import de.brasatra.hdsky.data.musicItemToJson
import de.brasatra.hdsky.model.EmbyBreadcrumb
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The music room: a second Emby login (kept in its own preferences), browsing of the music libraries,
 * a play queue played through Media3, favourites, playlists and offline downloads.
 */
class EmbyMusicViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A var with internal visibility, so code in the same module can swap it. Every call reads the
     * current value.
     */
    internal var api = EmbyApi()
    private val sessionStore = EmbyMusicSessionStore(
        application.getSharedPreferences("emby_music_session", Context.MODE_PRIVATE)
    )
    /**
     * Holds each download as id.part while writing, then id.audio, plus id.json with the track
     * description.
     */
    private val downloadDir = File(application.filesDir, "emby_music")
    private val _state = MutableStateFlow(EmbyMusicUiState())
    val state: StateFlow<EmbyMusicUiState> = _state.asStateFlow()
    /**
     * Null whenever nothing from the queue is current; stop and publishPlayback set it back to
     * null.
     */
    private val _playbackState = MutableStateFlow<PlaybackSessionState?>(null)
    val playbackState: StateFlow<PlaybackSessionState?> = _playbackState.asStateFlow()
    private var session: EmbySession? = null
    private var player: ExoPlayer? = null
    private var progressJob: Job? = null
    private var sleepJob: Job? = null
    /**
     * Ids of items opened as MusicArtist. refreshBrowse queries these by ArtistIds instead of
     * ParentId. The set only grows for the life of the view model.
     */
    private val artistIds = mutableSetOf<String>()

    /**
     * The input fields are filled from the store even when no session is restored; home lists load
     * only when a session exists.
     */
    init {
        val restored = sessionStore.restoreSession()
        _state.update {
            it.copy(
                serverUrlInput = sessionStore.serverUrl(),
                usernameInput = sessionStore.username(),
                loggedIn = restored != null,
                userName = restored?.userName.orEmpty()
            )
        }
        session = restored
        refreshDownloads()
        if (restored != null) refresh()
    }

    fun setServerUrl(value: String) = _state.update { it.copy(serverUrlInput = value) }

    fun setUsername(value: String) = _state.update { it.copy(usernameInput = value) }

    fun setPassword(value: String) = _state.update { it.copy(passwordInput = value) }

    fun login() {
        val current = _state.value
        when {
            // Blank server URL or username sets the error and returns before any request; a blank
            // password is allowed.
            current.serverUrlInput.isBlank() -> return showError("请输入 Emby 服务器地址")
            current.usernameInput.isBlank() -> return showError("请输入用户名")
        }
        launchLoading {
            // Uses the snapshot taken before launching, so edits typed while the login runs do not
            // change this attempt.
            val value = api.authenticate(current.serverUrlInput, current.usernameInput, current.passwordInput)
            sessionStore.persistSession(value, current.usernameInput)
            session = value
            // Once the login succeeds the password is cleared from state, and serverUrlInput takes
            // the URL the session reports.
            _state.update {
                it.copy(loggedIn = true, userName = value.userName, serverUrlInput = value.serverUrl, passwordInput = "", message = "音乐库已登录")
            }
            loadHome(value)
        }
    }

    fun logout() {
        // Playback stops first so the queue and player items are cleared. State is then rebuilt,
        // keeping only the inputs and the downloads, whose files stay on disk.
        stop()
        sessionStore.clearSession()
        session = null
        _state.update {
            EmbyMusicUiState(serverUrlInput = it.serverUrlInput, usernameInput = it.usernameInput, downloads = it.downloads)
        }
    }

    fun refresh() {
        val current = session ?: return
        launchLoading { loadHome(current) }
    }

    private suspend fun loadHome(current: EmbySession) {
        // Four requests run one after another: music libraries only (collectionType compared
        // ignoring case), 20 played tracks by last play, 20 albums or tracks by creation date, and
        // all playlists. State changes only after all four succeed, so a failure keeps the
        // previous lists.
        val libraries = api.libraries(current).filter { it.collectionType.equals("music", true) }
        val recent = musicItems(current, mapOf("IncludeItemTypes" to "Audio", "SortBy" to "DatePlayed", "SortOrder" to "Descending", "Filters" to "IsPlayed", "Limit" to "20"))
        val updated = musicItems(current, mapOf("IncludeItemTypes" to "MusicAlbum,Audio", "SortBy" to "DateCreated", "SortOrder" to "Descending", "Limit" to "20"))
        val playlists = musicItems(current, mapOf("IncludeItemTypes" to "Playlist"))
        _state.update { it.copy(libraries = libraries, recentItems = recent, updatedItems = updated, playlists = playlists) }
    }

    /** Users/{uid}/Items over the whole server with the given query. */
    private suspend fun musicItems(current: EmbySession, query: Map<String, String>): List<EmbyMediaItem> {
        // Recursive true and SortBy SortName are defaults; the map plus operator lets caller keys
        // replace them. For example refreshBrowse's Recursive false yields a one-level listing.
        val root = api.hybridRaw(current, "Users/${current.userId}/Items", mapOf("Recursive" to "true", "SortBy" to "SortName") + query)
        val items = root.optJSONArray("Items") ?: return emptyList()
        // Entries that are not objects or that parse to a blank id are dropped.
        return (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.let { musicItem(it, current) }?.takeIf { it.id.isNotBlank() }
        }
    }

    /** The shared item parser plus the music fields Album, AlbumArtist, Artists, ParentIndexNumber (disc), Genres. */
    private fun musicItem(json: JSONObject, current: EmbySession): EmbyMediaItem {
        // A missing array gives an empty list, and blank entries are removed; discNumber is 0 when
        // ParentIndexNumber is absent.
        fun strings(key: String) = json.optJSONArray(key)?.let { array -> (0 until array.length()).map(array::optString).filter(String::isNotBlank) }.orEmpty()
        return api.parseItem(json, current).copy(
            album = json.optString("Album"),
            albumArtist = json.optString("AlbumArtist"),
            artists = strings("Artists"),
            discNumber = json.optInt("ParentIndexNumber", 0),
            genres = strings("Genres")
        )
    }

    fun openLibrary(library: EmbyLibrary) {
        // Opening a library starts a fresh path with one crumb and empties the list until the new
        // items arrive.
        _state.update { it.copy(breadcrumbs = listOf(EmbyBreadcrumb(library.id, library.name)), browseItems = emptyList()) }
        refreshBrowse()
    }

    /** Opens an album, artist, playlist or folder as the next browse level. */
    fun openContainer(item: EmbyMediaItem) {
        // The artist id is recorded before the crumb is pushed, so the refresh below already takes
        // the ArtistIds branch.
        if (item.type.equals("MusicArtist", true)) artistIds += item.id
        _state.update { it.copy(breadcrumbs = it.breadcrumbs + EmbyBreadcrumb(item.id, item.name), browseItems = emptyList(), detailItem = null) }
        refreshBrowse()
    }

    fun goBackBrowse() {
        // When this removes the last crumb, refreshBrowse returns early and browseItems stays
        // empty.
        _state.update { it.copy(breadcrumbs = it.breadcrumbs.dropLast(1), browseItems = emptyList()) }
        refreshBrowse()
    }

    fun refreshBrowse() {
        val current = session ?: return
        val crumb = _state.value.breadcrumbs.lastOrNull() ?: return
        launchLoading {
            val items = if (crumb.id in artistIds) {
                musicItems(current, mapOf("ArtistIds" to crumb.id, "IncludeItemTypes" to "MusicAlbum,Audio"))
            } else {
                musicItems(current, mapOf("ParentId" to crumb.id, "Recursive" to "false"))
            }
            // The result applies only if the same crumb is still on top, compared by data-class
            // equality, so a slow reply after navigating away is discarded.
            if (_state.value.breadcrumbs.lastOrNull() == crumb) _state.update { it.copy(browseItems = items) }
        }
    }

    fun openDetails(item: EmbyMediaItem) {
        // The passed item shows at once; the full record replaces it only if the detail still
        // shows the same id.
        _state.update { it.copy(detailItem = item) }
        val current = session ?: return
        launchLoading {
            val details = musicItem(api.hybridRaw(current, "Users/${current.userId}/Items/${item.id}"), current)
            _state.update { if (it.detailItem?.id == item.id) it.copy(detailItem = details) else it }
        }
    }

    fun closeDetails() = _state.update { it.copy(detailItem = null) }

    fun openSection(section: EmbyMusicSection) {
        _state.update { it.copy(section = section, sectionItems = emptyList()) }
        refreshSection()
    }

    fun refreshSection() {
        val current = session ?: return
        val section = _state.value.section ?: return
        launchLoading {
            val query = buildMap {
                put("IncludeItemTypes", section.itemTypes)
                // Only FAVORITES adds IsFavorite; every section filters by its itemTypes.
                if (section == EmbyMusicSection.FAVORITES) put("IsFavorite", "true")
            }
            val items = musicItems(current, query)
            // The result is dropped if another section was opened or the section was closed
            // meanwhile.
            _state.update { if (it.section == section) it.copy(sectionItems = items) else it }
        }
    }

    fun closeSection() = _state.update { it.copy(section = null, sectionItems = emptyList()) }

    /** Leaves every browse level, detail, section, search and overlay, so MUSIC opens at its root. */
    fun closeMusicNavigation() = _state.update {
        it.copy(
            breadcrumbs = emptyList(), browseItems = emptyList(), detailItem = null, section = null,
            sectionItems = emptyList(), searchQuery = "", searchResults = emptyList(), showQueue = false, showSettings = false
        )
    }

    fun setSearchQuery(value: String) = _state.update { it.copy(searchQuery = value) }

    fun search() {
        val current = session ?: return
        val term = _state.value.searchQuery.trim()
        // The term is trimmed; an empty term clears the results without a request.
        if (term.isBlank()) return _state.update { it.copy(searchResults = emptyList()) }
        launchLoading {
            val items = musicItems(current, mapOf("SearchTerm" to term, "IncludeItemTypes" to "Audio,MusicAlbum,MusicArtist,Playlist"))
            _state.update { it.copy(searchResults = items) }
        }
    }

    fun toggleFavorite(item: EmbyMediaItem) {
        val current = session ?: return
        // The new value is the inverse of the flag on the item as passed. State is patched only
        // after the server call succeeds.
        val favorite = !item.isFavorite
        launchLoading {
            api.setFavorite(current, item.id, favorite)
            replaceItem(item.copy(isFavorite = favorite))
        }
    }

    /**
     * The updated copy replaces every item with the same id in all lists, the queue and the open
     * detail.
     */
    private fun replaceItem(item: EmbyMediaItem) = _state.update { state ->
        fun List<EmbyMediaItem>.swap() = map { if (it.id == item.id) item else it }
        state.copy(
            recentItems = state.recentItems.swap(), updatedItems = state.updatedItems.swap(), browseItems = state.browseItems.swap(),
            sectionItems = state.sectionItems.swap(), searchResults = state.searchResults.swap(), queue = state.queue.swap(),
            detailItem = state.detailItem?.let { if (it.id == item.id) item else it }
        )
    }

    fun addToPlaylist(item: EmbyMediaItem, playlist: EmbyMediaItem) {
        val current = session ?: return
        launchLoading {
            // The item is added by POST to Playlists/{id}/Items with Ids and UserId; the playlist
            // lists are not reloaded afterwards.
            api.request(
                api.addQuery(api.endpoint(current.serverUrl, "Playlists/${playlist.id}/Items"), mapOf("Ids" to item.id, "UserId" to current.userId)),
                "POST", null, current
            )
            _state.update { it.copy(message = "已加入歌单「${playlist.name}」") }
        }
    }

    fun createPlaylistAndAdd(item: EmbyMediaItem, name: String) {
        val current = session ?: return
        if (name.isBlank()) return showError("请输入歌单名称")
        launchLoading {
            api.request(
                api.addQuery(
                    api.endpoint(current.serverUrl, "Playlists"),
                    mapOf("Name" to name.trim(), "Ids" to item.id, "UserId" to current.userId, "MediaType" to "Audio")
                ),
                "POST", null, current
            )
            // After the new playlist is created, the playlist list is fetched again so it shows
            // up.
            val playlists = musicItems(current, mapOf("IncludeItemTypes" to "Playlist"))
            _state.update { it.copy(playlists = playlists, message = "已创建歌单「${name.trim()}」") }
        }
    }

    /**
     * static=true and the token as api_key go into the URL, because the MediaItem built from it
     * carries no headers.
     */
    private fun streamUrl(current: EmbySession, item: EmbyMediaItem): String =
        api.addQuery(api.endpoint(current.serverUrl, "Audio/${item.id}/stream"), mapOf("static" to "true", "api_key" to current.accessToken))

    private fun mediaItem(item: EmbyMediaItem): MediaItem {
        val file = downloadFile(item)
        // A downloaded file wins over streaming. With no file and no session the URI is an empty
        // string.
        val uri = if (file.exists()) Uri.fromFile(file).toString() else session?.let { streamUrl(it, item) }.orEmpty()
        return MediaItem.Builder().setMediaId(item.id).setUri(uri).build()
    }

    /**
     * Built on first use and seeded from state, so repeat, shuffle and speed chosen before any
     * playback apply. The listener republishes after every batch of player events.
     */
    private fun requirePlayer(): ExoPlayer = player ?: ExoPlayer.Builder(getApplication()).build().also { created ->
        player = created
        val chosen = _state.value
        created.repeatMode = playerRepeatMode(chosen.repeatMode)
        created.shuffleModeEnabled = chosen.shuffleEnabled
        created.setPlaybackSpeed(chosen.playbackSpeed)
        created.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = publishPlayback()
        })
    }

    /** Replaces the queue with [queue] (or just [item]) and plays from [item]. */
    fun play(item: EmbyMediaItem, queue: List<EmbyMediaItem>) {
        // Non-audio entries are filtered out, and if none remain only item plays. If item is not
        // in the list, indexOfFirst gives -1 and playback starts at 0.
        val items = queue.filter { it.type.equals("Audio", true) }.ifEmpty { listOf(item) }
        val start = items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        val exo = requirePlayer()
        // Replaces the player's items and starts at position 0 of index start.
        exo.setMediaItems(items.map(::mediaItem), start, 0L)
        exo.prepare()
        exo.play()
        _state.update { it.copy(queue = items, currentIndex = start) }
        publishPlayback()
    }

    fun enqueue(item: EmbyMediaItem) {
        // With an empty queue this goes through play. Otherwise the item is appended at the end of
        // both the player and the state queue, keeping their indices aligned.
        if (_state.value.queue.isEmpty()) return play(item, listOf(item))
        requirePlayer().addMediaItem(mediaItem(item))
        _state.update { it.copy(queue = it.queue + item, message = "已加入播放队列") }
    }

    fun resume() {
        val exo = player ?: return
        // A player in STATE_IDLE, for example after stop, must be prepared again before play has
        // any effect.
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.play()
    }

    fun toggle() {
        val exo = player ?: return
        if (exo.isPlaying) exo.pause() else resume()
    }

    fun stop() {
        // The sleep timer is cancelled and its minutes reset. The player instance is kept and only
        // emptied; the progress loop ends by itself once isPlaying is false.
        sleepJob?.cancel()
        player?.run {
            stop()
            clearMediaItems()
        }
        _state.update { it.copy(queue = emptyList(), currentIndex = -1, sleepTimerMinutes = 0) }
        _playbackState.value = null
    }

    fun skipNext() {
        player?.takeIf { it.hasNextMediaItem() }?.seekToNextMediaItem()
    }

    fun skipPrevious() {
        player?.takeIf { it.hasPreviousMediaItem() }?.seekToPreviousMediaItem()
    }

    fun seekTo(positionMs: Long) {
        // Only negative positions are clamped; for example seekBack at 4 s asks for -6000 ms and
        // lands at 0.
        player?.seekTo(positionMs.coerceAtLeast(0L))
        publishPlayback()
    }

    fun seekBack() = seekTo((player?.currentPosition ?: 0L) - SEEK_STEP_MS)

    fun seekForward() = seekTo((player?.currentPosition ?: 0L) + SEEK_STEP_MS)

    fun cycleRepeatMode() {
        // Takes the next constant in declaration order and wraps from the last back to the first.
        val next = EmbyMusicRepeatMode.values()[(_state.value.repeatMode.ordinal + 1) % EmbyMusicRepeatMode.values().size]
        player?.repeatMode = playerRepeatMode(next)
        _state.update { it.copy(repeatMode = next) }
    }

    private fun playerRepeatMode(mode: EmbyMusicRepeatMode): Int = when (mode) {
        EmbyMusicRepeatMode.OFF -> Player.REPEAT_MODE_OFF
        EmbyMusicRepeatMode.ALL -> Player.REPEAT_MODE_ALL
        EmbyMusicRepeatMode.ONE -> Player.REPEAT_MODE_ONE
    }

    fun setShuffleEnabled(enabled: Boolean) {
        // With no player yet only state changes; requirePlayer applies it when the player is
        // built.
        player?.shuffleModeEnabled = enabled
        _state.update { it.copy(shuffleEnabled = enabled) }
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
        _state.update { it.copy(playbackSpeed = speed) }
        publishPlayback()
    }

    /** Pauses playback after [minutes]; 0 switches the timer off. */
    fun setSleepTimer(minutes: Int) {
        // Any running timer is replaced. minutes * 60_000L is a Long, so 30 gives 1_800_000 ms;
        // when it expires, playback pauses and the queue stays.
        sleepJob?.cancel()
        _state.update { it.copy(sleepTimerMinutes = minutes) }
        if (minutes <= 0) return
        sleepJob = viewModelScope.launch {
            delay(minutes * 60_000L)
            player?.pause()
            _state.update { it.copy(sleepTimerMinutes = 0, message = "定时已到，音乐已暂停") }
        }
    }

    fun playQueueItem(index: Int) {
        val exo = player ?: return
        // Bounds come from the player's item count, not from the state queue.
        if (index !in 0 until exo.mediaItemCount) return
        exo.seekTo(index, 0L)
        resume()
    }

    fun removeQueueItem(index: Int) {
        val exo = player ?: return
        // The index is checked against the state queue, and the same index is removed from the
        // player and from state.
        if (index !in _state.value.queue.indices) return
        exo.removeMediaItem(index)
        _state.update { it.copy(queue = it.queue.filterIndexed { i, _ -> i != index }) }
        publishPlayback()
    }

    fun moveQueueItem(from: Int, to: Int) {
        val exo = player ?: return
        val queue = _state.value.queue
        if (from !in queue.indices || to !in queue.indices) return
        exo.moveMediaItem(from, to)
        // add(to, removeAt(from)) matches moveMediaItem: moving 0 to 2 turns [a, b, c] into [b, c,
        // a].
        _state.update { it.copy(queue = queue.toMutableList().apply { add(to, removeAt(from)) }) }
        publishPlayback()
    }

    fun clearQueue() = stop()

    fun openQueue() = _state.update { it.copy(showQueue = true) }

    fun closeQueue() = _state.update { it.copy(showQueue = false) }

    fun openSettings() = _state.update { it.copy(showSettings = true) }

    fun closeSettings() = _state.update { it.copy(showSettings = false) }

    private fun publishPlayback() {
        // The player's current index is looked up in the state queue. When it falls outside,
        // currentIndex becomes -1 and playbackState null.
        val exo = player ?: return
        val queue = _state.value.queue
        val index = exo.currentMediaItemIndex
        val item = queue.getOrNull(index)
        _state.update { it.copy(currentIndex = if (item == null) -1 else index) }
        _playbackState.value = item?.let {
            PlaybackSessionState(
                it,
                exo.currentPosition,
                exo.duration.takeIf { duration -> duration > 0 } ?: (it.runtimeTicks / 10_000L),
                exo.isPlaying,
                exo.playbackParameters.speed,
                canPrevious = exo.hasPreviousMediaItem(),
                canNext = exo.hasNextMediaItem()
            )
        }
        // At most one poll runs. It stops when the player stops playing or is gone, and the next
        // player event starts it again.
        if (exo.isPlaying && progressJob?.isActive != true) {
            progressJob = viewModelScope.launch {
                while (player?.isPlaying == true) {
                    delay(500)
                    publishPlayback()
                }
            }
        }
    }

    private fun downloadFile(item: EmbyMediaItem) = File(downloadDir, "${item.id}.audio")

    private fun downloadInfo(item: EmbyMediaItem) = File(downloadDir, "${item.id}.json")

    /** Saves the track's stream and its description for offline playback. */
    fun download(item: EmbyMediaItem) {
        val current = session ?: return
        launchLoading {
            withContext(Dispatchers.IO) {
                // Blocking file and network work runs on the IO dispatcher. The stream goes to
                // id.part and is renamed to id.audio, and the description is written last.
                downloadDir.mkdirs()
                val request = Request.Builder().url(streamUrl(current, item)).build()
                downloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("下载失败：${response.code}")
                    val part = File(downloadDir, "${item.id}.part")
                    part.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                    part.renameTo(downloadFile(item))
                }
                downloadInfo(item).writeText(musicItemToJson(item).toString())
            }
            refreshDownloads()
            _state.update { it.copy(message = "已下载「${item.name}」") }
        }
    }

    fun refreshDownloads() {
        // listFiles returns null when the folder does not exist, and orEmpty turns that into no
        // downloads. Entries are ordered oldest first by file time; unreadable JSON and
        // descriptions without an audio file are skipped.
        val items = downloadDir.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
            .sortedBy { it.lastModified() }
            .mapNotNull { file -> runCatching { musicItemFromJson(JSONObject(file.readText())) }.getOrNull() }
            .filter { downloadFile(it).exists() }
        _state.update { it.copy(downloads = items) }
    }

    /**
     * The queue becomes all downloads, starting at item.
     */
    fun playDownloaded(item: EmbyMediaItem) = play(item, _state.value.downloads)

    fun removeDownload(item: EmbyMediaItem) {
        // Both files are deleted, and refreshDownloads then rebuilds the list from what remains.
        downloadFile(item).delete()
        downloadInfo(item).delete()
        refreshDownloads()
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun consumeError() = _state.update { it.copy(error = null) }

    private fun showError(message: String) = _state.update { it.copy(error = message) }

    private fun launchLoading(block: suspend () -> Unit) {
        // The flag is set before launching. Concurrent actions share this one flag, so whichever
        // finishes first clears it.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends; every other throwable becomes
                // the error text.
                throw error
            } catch (error: Throwable) {
                showError(error.message ?: "音乐库请求失败")
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    override fun onCleared() {
        sleepJob?.cancel()
        // The player is released here; the progress and sleep jobs run in viewModelScope, which is
        // cancelled along with the view model.
        player?.release()
        player = null
    }

    private companion object {
        const val SEEK_STEP_MS = 10_000L
        /**
         * A single OkHttp client kept in the companion, shared by every instance for downloads.
         */
        val downloadClient = OkHttpClient()
    }
}
