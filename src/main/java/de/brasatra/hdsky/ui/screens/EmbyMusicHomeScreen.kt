/*
 * Draws the Emby music area: a login card, a home screen that switches among settings, item
 * details, a section list, a browse folder and the search and library landing page, a play-queue
 * screen and a now-playing bar. Apart from the new-playlist name field, these composables keep no
 * state; they read EmbyMusicUiState and PlaybackSessionState and report every action through
 * callbacks. EmbyMusicHomeScreen picks its page from flags in a fixed priority, and its back
 * button follows the same order, so back leaves the innermost page first. Track rows, details and
 * the mini bar all build their second line with musicSubtitle.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard

/** Login card of the music server: the fields are handed in one by one. */
@Composable
fun EmbyMusicLoginCard(
    title: String,
    subtitle: String,
    serverUrl: String,
    username: String,
    password: String,
    error: String?,
    loading: Boolean,
    onServerUrlChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike EmbyLoginCard, the values come in as separate parameters, so the caller can feed them
    // from any state holder.
    SectionCard(modifier = modifier.fillMaxWidth()) {
        Text(title, fontWeight = FontWeight.Bold)
        Text(subtitle, color = HDSkyMuted)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(serverUrl, onServerUrlChange, label = { Text("音乐服务器地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(username, onUsernameChange, label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                password, onPasswordChange, label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            // A null error emits nothing, so no blank line is left above the button.
            error?.let { Text(it, color = HDSkyDanger) }
            // Disabled while loading, so repeated taps can't start overlapping logins; the label
            // also changes to show progress.
            Button(onClick = onLogin, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                Text(if (loading) "正在登录…" else "登录音乐库")
            }
        }
    }
}

/**
 * The when covers all three enum values and is used as an expression, so adding a repeat mode
 * won't compile until it gets a label here.
 */
internal fun repeatModeLabel(mode: EmbyMusicRepeatMode): String = when (mode) {
    EmbyMusicRepeatMode.OFF -> "不循环"
    EmbyMusicRepeatMode.ALL -> "列表循环"
    EmbyMusicRepeatMode.ONE -> "单曲循环"
}

/** A music tile of the media-room preview rows; a tap plays it. */
@Composable
internal fun MusicPreviewTile(item: EmbyMediaItem, onClick: () -> Unit) {
    // The fixed 120 dp width with a square image (aspectRatio 1f) suits album art, and the whole
    // column, picture and text, is the tap target.
    Column(modifier = Modifier.width(120.dp).clickable(onClick = onClick)) {
        EmbyPosterImage(item = item, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        Text(item.name, color = HDSkyText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(musicSubtitle(item), color = HDSkyMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Falls through blank values in order: joined artists, then album artist, then album, then type.
 * With no artists, joinToString gives an empty string, so an item with albumArtist "X" shows "X";
 * with every field blank it shows the type, such as "Audio".
 */
private fun musicSubtitle(item: EmbyMediaItem): String =
    item.artists.joinToString(" / ").ifBlank { item.albumArtist }.ifBlank { item.album }.ifBlank { item.type }

/**
 * Home page of the music area. It delegates wholesale to the queue screen when asked; otherwise it
 * draws a header, one scrolling page chosen by state and the mini player bar beneath.
 */
@Composable
fun EmbyMusicHomeScreen(
    state: EmbyMusicUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onOpenLibrary: (EmbyLibrary) -> Unit,
    onOpenContainer: (EmbyMediaItem) -> Unit,
    onOpenDetails: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onEnqueue: (EmbyMediaItem) -> Unit,
    onDownload: (EmbyMediaItem) -> Unit,
    onAddToPlaylist: (EmbyMediaItem, EmbyMediaItem) -> Unit,
    onCreatePlaylistAndAdd: (EmbyMediaItem, String) -> Unit,
    onBrowseBack: () -> Unit,
    onRefreshBrowse: () -> Unit,
    onRefreshSection: () -> Unit,
    onCloseDetails: () -> Unit,
    onOpenSection: (EmbyMusicSection) -> Unit,
    onCloseSection: () -> Unit,
    onOpenQueue: () -> Unit,
    onCloseQueue: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseSettings: () -> Unit,
    onSeek: (Long) -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onSkipPrevious: () -> Unit,
    onCycleRepeat: () -> Unit,
    onSetShuffle: (Boolean) -> Unit,
    onSetSpeed: (Float) -> Unit,
    onSetSleepTimer: (Int) -> Unit,
    onPlayQueueItem: (Int) -> Unit,
    onRemoveQueueItem: (Int) -> Unit,
    onMoveQueueItem: (Int, Int) -> Unit,
    onClearQueue: () -> Unit,
    onSearchChanged: (String) -> Unit,
    onSearch: () -> Unit,
    onRefreshDownloads: () -> Unit,
    onPlayDownloaded: (EmbyMediaItem) -> Unit,
    onRemoveDownload: (EmbyMediaItem) -> Unit,
    playbackState: PlaybackSessionState?,
    onPlayTrack: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
    onPlaybackPlay: () -> Unit,
    onPlaybackPause: () -> Unit,
    onPlaybackNext: () -> Unit,
) {
    // Settings outrank the queue: with both flags set the normal layout draws the settings page
    // instead, so settings opened from the queue screen appear in place of it.
    if (state.showQueue && !state.showSettings) {
        EmbyMusicQueueScreen(
            state = state, playbackState = playbackState, onBack = onCloseQueue, onOpenSettings = onOpenSettings,
            onClear = onClearQueue, onSeek = onSeek, onSeekBack = onSeekBack, onSeekForward = onSeekForward,
            onCycleRepeat = onCycleRepeat, onSetShuffle = onSetShuffle, onPlayItem = onPlayQueueItem,
            onRemoveItem = onRemoveQueueItem, onMoveItem = onMoveQueueItem
        )
        // The early return skips the header, the list and the mini bar, since the queue screen
        // draws its own controls.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back target follows the same priority as the page chosen below, settings, then
            // details, then section, then a browse path, so back always closes the page that is on
            // screen.
            val back = when {
                state.showSettings -> onCloseSettings
                state.detailItem != null -> onCloseDetails
                state.section != null -> onCloseSection
                state.breadcrumbs.isNotEmpty() -> onBrowseBack
                else -> onBack
            }
            IconButton(onClick = back) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = HDSkyText) }
            // The title takes the first non-null of detail name, section label and last breadcrumb
            // name, falling back to the library heading on the landing page.
            Text(
                state.detailItem?.name ?: state.section?.label ?: state.breadcrumbs.lastOrNull()?.name ?: "Emby 音乐库",
                color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Refresh reloads whichever list is showing: the open section first, then the browse
            // folder, otherwise the home data. It is disabled while state.loading is true.
            IconButton(onClick = {
                when {
                    state.section != null -> onRefreshSection()
                    state.breadcrumbs.isNotEmpty() -> onRefreshBrowse()
                    else -> onRefresh()
                }
            }, enabled = !state.loading) { Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = HDSkyText) }
            TextButton(onClick = onOpenSettings) { Text("设置") }
        }
        // weight(1f) lets the list take all the height left over, which keeps the mini player bar
        // pinned at the bottom of the column.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val detail = state.detailItem
            // Only the first matching branch renders, so a detail item is hidden while settings
            // are open, and a section hides any browse path underneath it.
            when {
                state.showSettings -> item {
                    MusicSettings(state, onSetShuffle, onSetSpeed, onSetSleepTimer, onCycleRepeat, onLogout)
                }
                detail != null -> item {
                    // Play from details hands over a one-item list, so the queue then holds just
                    // this track and not the list it was opened from.
                    MusicDetails(
                        detail, state.playlists, onPlay = { onPlayTrack(detail, listOf(detail)) }, onEnqueue, onToggleFavorite,
                        onDownload, onAddToPlaylist, onCreatePlaylistAndAdd, onOpenContainer
                    )
                }
                // Section and browse pages share the same row builder and differ only in the list
                // they show.
                state.section != null -> musicItems(state.sectionItems, onOpenContainer, onOpenDetails, onPlayTrack)
                state.breadcrumbs.isNotEmpty() -> musicItems(state.browseItems, onOpenContainer, onOpenDetails, onPlayTrack)
                else -> {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                state.searchQuery, onSearchChanged, label = { Text("搜索歌曲、专辑、艺术家") },
                                singleLine = true, modifier = Modifier.weight(1f)
                            )
                            TextButton(onClick = onSearch) { Text("搜索") }
                        }
                    }
                    // Search results sit directly under the field; an empty result list adds no
                    // rows, so the library heading follows straight on.
                    musicItems(state.searchResults, onOpenContainer, onOpenDetails, onPlayTrack)
                    item { Text("音乐库", color = HDSkyText, fontWeight = FontWeight.Bold) }
                    // Keys carry a per-kind prefix so library, download and track rows can't clash
                    // in the one LazyColumn; LazyColumn rejects duplicate keys, so each library id
                    // must appear only once.
                    state.libraries.forEach { library ->
                        item(key = "library-${library.id}") {
                            Text(library.name, color = HDSkyText, modifier = Modifier.fillMaxWidth().clickable { onOpenLibrary(library) }.padding(8.dp))
                        }
                    }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // One button per section, in the enum's declaration order.
                            EmbyMusicSection.values().forEach { section ->
                                TextButton(onClick = { onOpenSection(section) }) { Text(section.label) }
                            }
                        }
                    }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("离线下载", color = HDSkyText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            TextButton(onClick = onRefreshDownloads) { Text("刷新下载") }
                        }
                    }
                    // Tapping a download's name plays the local copy; the delete button removes
                    // that download only.
                    state.downloads.forEach { item ->
                        item(key = "download-${item.id}") {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(item.name, color = HDSkyText, modifier = Modifier.weight(1f).clickable { onPlayDownloaded(item) })
                                TextButton(onClick = { onRemoveDownload(item) }) { Text("删除") }
                            }
                        }
                    }
                }
            }
        }
        EmbyMusicPlayerMiniBar(playbackState, onPlaybackPlay, onPlaybackPause, onSkipPrevious, onPlaybackNext, onOpenQueue)
    }
}

private fun LazyListScope.musicItems(
    items: List<EmbyMediaItem>,
    onOpenContainer: (EmbyMediaItem) -> Unit,
    onOpenDetails: (EmbyMediaItem) -> Unit,
    onPlayTrack: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit,
) {
    // The key joins position and id, so the same track appearing twice in one list still gets
    // distinct keys.
    itemsIndexed(items, key = { index, item -> "music-$index-${item.id}" }) { _, item ->
        val track = item.type.equals("Audio", true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { if (track) onOpenDetails(item) else onOpenContainer(item) }.padding(vertical = 6.dp)) {
                Text(item.name, color = HDSkyText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(musicSubtitle(item), color = HDSkyMuted, fontSize = 11.sp, maxLines = 1)
            }
            // The play button passes the whole visible list with the tapped track, so the rest of
            // the list can serve as the queue.
            if (track) IconButton(onClick = { onPlayTrack(item, items) }) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "播放 ${item.name}", tint = HDSkyText)
            }
        }
    }
}

@Composable
private fun MusicDetails(
    item: EmbyMediaItem,
    playlists: List<EmbyMediaItem>,
    onPlay: () -> Unit,
    onEnqueue: (EmbyMediaItem) -> Unit,
    onToggleFavorite: (EmbyMediaItem) -> Unit,
    onDownload: (EmbyMediaItem) -> Unit,
    onAddToPlaylist: (EmbyMediaItem, EmbyMediaItem) -> Unit,
    onCreatePlaylistAndAdd: (EmbyMediaItem, String) -> Unit,
    onOpenContainer: (EmbyMediaItem) -> Unit,
) {
    // The name lives only while this details view stays in composition; it is not cleared after a
    // playlist is created.
    var playlistName by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(musicSubtitle(item), color = HDSkyMuted)
        if (item.album.isNotBlank()) Text("专辑：${item.album}", color = HDSkyMuted)
        // A non-track item gets only an open button, and return@Column leaves before the play,
        // favourite, download and playlist controls are drawn.
        if (!item.type.equals("Audio", true)) {
            TextButton(onClick = { onOpenContainer(item) }) { Text("打开") }
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onPlay) { Text("播放") }
            TextButton(onClick = { onEnqueue(item) }) { Text("加入队列") }
            // The label flips on item.isFavorite, so it only updates once the caller sends back an
            // item with the new flag.
            TextButton(onClick = { onToggleFavorite(item) }) { Text(if (item.isFavorite) "取消收藏" else "收藏") }
            TextButton(onClick = { onDownload(item) }) { Text("下载") }
        }
        // One add button per existing playlist; with no playlists, only the create row follows.
        playlists.forEach { playlist ->
            TextButton(onClick = { onAddToPlaylist(item, playlist) }) { Text("加入歌单：${playlist.name}") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(playlistName, { playlistName = it }, label = { Text("新歌单名称") }, singleLine = true, modifier = Modifier.weight(1f))
            // The name goes out exactly as typed, including blank or untrimmed text.
            TextButton(onClick = { onCreatePlaylistAndAdd(item, playlistName) }) { Text("新建并加入") }
        }
    }
}

@Composable
private fun MusicSettings(
    state: EmbyMusicUiState,
    onSetShuffle: (Boolean) -> Unit,
    onSetSpeed: (Float) -> Unit,
    onSetSleepTimer: (Int) -> Unit,
    onCycleRepeat: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("随机播放", color = HDSkyText, modifier = Modifier.weight(1f))
            Switch(checked = state.shuffleEnabled, onCheckedChange = onSetShuffle)
        }
        TextButton(onClick = onCycleRepeat) { RepeatModeButtonContent(state.repeatMode) }
        // The speed is printed with Float.toString, so 1f reads as "1.0x".
        Text("播放速度：${state.playbackSpeed}x", color = HDSkyText)
        Row {
            // The fixed speed choices run from 0.75x to 2x; each button sends its value straight
            // to onSetSpeed.
            listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed -> TextButton(onClick = { onSetSpeed(speed) }) { Text("${speed}x") } }
        }
        // Zero minutes means the timer is off; any positive value is shown as minutes.
        Text(if (state.sleepTimerMinutes > 0) "定时关闭：${state.sleepTimerMinutes} 分钟" else "定时关闭：关", color = HDSkyText)
        Row {
            // Choosing 0 sends 0 to onSetSleepTimer, which the label above shows as off.
            listOf(0, 15, 30, 60).forEach { minutes ->
                TextButton(onClick = { onSetSleepTimer(minutes) }) { Text(if (minutes == 0) "关" else "$minutes 分钟") }
            }
        }
        Text("音乐账号：${state.userName}", color = HDSkyMuted)
        TextButton(onClick = onLogout) { Text("退出音乐库", color = HDSkyDanger) }
    }
}

/** Now-playing bar under the music pages; nothing while the queue is empty. */
@Composable
fun EmbyMusicPlayerMiniBar(
    playbackState: PlaybackSessionState?,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenQueue: () -> Unit,
) {
    // With no playback session the bar emits nothing, so the home column ends at the list.
    val playback = playbackState ?: return
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the title area also opens the queue, as the queue button does.
        Column(Modifier.weight(1f).clickable(onClick = onOpenQueue)) {
            Text(playback.item.name, color = HDSkyText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(musicSubtitle(playback.item), color = HDSkyMuted, fontSize = 11.sp, maxLines = 1)
        }
        // Previous and next are disabled when the session reports no track in that direction.
        IconButton(onClick = onPrevious, enabled = playback.canPrevious, content = ComposableSingletonsEmbyMusicPlayerMiniBar.previousIcon)
        // A single button toggles: it pauses while playing and plays otherwise, with its icon and
        // description following the same flag.
        IconButton(onClick = if (playback.playing) onPause else onPlay) {
            Icon(
                if (playback.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playback.playing) "暂停" else "播放", tint = HDSkyText
            )
        }
        IconButton(onClick = onNext, enabled = playback.canNext, content = ComposableSingletonsEmbyMusicPlayerMiniBar.nextIcon)
        IconButton(onClick = onOpenQueue, content = ComposableSingletonsEmbyMusicPlayerMiniBar.queueIcon)
    }
}

/** The play queue with seek, repeat and shuffle; tap a row to play it. */
@Composable
fun EmbyMusicQueueScreen(
    state: EmbyMusicUiState,
    playbackState: PlaybackSessionState?,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onClear: () -> Unit,
    onSeek: (Long) -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onCycleRepeat: () -> Unit,
    onSetShuffle: (Boolean) -> Unit,
    onPlayItem: (Int) -> Unit,
    onRemoveItem: (Int) -> Unit,
    onMoveItem: (Int, Int) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsEmbyMusicQueueScreen.backIcon)
            Text("播放队列", color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenSettings, content = ComposableSingletonsEmbyMusicQueueScreen.settingsLabel)
            TextButton(onClick = onClear, content = ComposableSingletonsEmbyMusicQueueScreen.clearLabel)
        }
        // The title and seek bar appear only while a session exists; the queue list below shows
        // even with no playback.
        playbackState?.let { playback ->
            Text(playback.item.name, color = HDSkyText, fontWeight = FontWeight.Bold)
            // The slider is skipped while duration is 0 or unknown, since the range 0..0 would
            // give nothing to seek across.
            if (playback.durationMs > 0) {
                // The position is clamped into the slider range, so a reported 190000 ms against a
                // 180000 ms duration draws the thumb at the end.
                Slider(
                    value = playback.positionMs.coerceIn(0L, playback.durationMs).toFloat(),
                    onValueChange = { onSeek(it.toLong()) },
                    valueRange = 0f..playback.durationMs.toFloat()
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onSeekBack, content = ComposableSingletonsEmbyMusicQueueScreen.seekBackContent)
            TextButton(onClick = onCycleRepeat) { RepeatModeButtonContent(state.repeatMode) }
            TextButton(onClick = onSeekForward, content = ComposableSingletonsEmbyMusicQueueScreen.seekForwardContent)
            Text("随机", color = HDSkyText, fontSize = 11.sp)
            Switch(checked = state.shuffleEnabled, onCheckedChange = onSetShuffle)
        }
        LazyColumn(Modifier.weight(1f)) {
            // With an empty queue a single placeholder row is shown; itemsIndexed then adds
            // nothing.
            if (state.queue.isEmpty()) item(content = ComposableSingletonsEmbyMusicQueueScreen.emptyQueueRow)
            itemsIndexed(state.queue, key = { index, item -> "queue-$index-${item.id}" }) { index, item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row at state.currentIndex is drawn in the accent colour to mark the
                    // current track; tapping any row's title plays that index.
                    Text(
                        item.name, color = if (index == state.currentIndex) de.brasatra.hdsky.ui.HDSkyCyan else HDSkyText,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).clickable { onPlayItem(index) }.padding(vertical = 8.dp)
                    )
                    // Rows can only move up, swapping with the row above; the first row has no
                    // move button, and because keys include the index, moved rows get new keys.
                    if (index > 0) TextButton(onClick = { onMoveItem(index, index - 1) }) { Text("上移") }
                    TextButton(onClick = { onRemoveItem(index) }) { Text("移除") }
                }
            }
        }
    }
}
