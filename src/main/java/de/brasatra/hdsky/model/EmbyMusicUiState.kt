package de.brasatra.hdsky.model

/** Repeat mode of the music queue: off, the whole queue, or the current track. */
enum class EmbyMusicRepeatMode { OFF, ALL, ONE }

/** Server-wide music lists opened as a section from the music home page. */
enum class EmbyMusicSection(val label: String, val itemTypes: String) {
    ALBUMS("专辑", "MusicAlbum"),
    ARTISTS("艺术家", "MusicArtist"),
    PLAYLISTS("歌单", "Playlist"),
    FAVORITES("收藏", "Audio")
}

/** State of the music room: its own Emby login, browsing, the play queue and the offline downloads. */
data class EmbyMusicUiState(
    val serverUrlInput: String = "",
    val usernameInput: String = "",
    val passwordInput: String = "",
    val loggedIn: Boolean = false,
    val userName: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val recentItems: List<EmbyMediaItem> = emptyList(),
    val updatedItems: List<EmbyMediaItem> = emptyList(),
    val libraries: List<EmbyLibrary> = emptyList(),
    val breadcrumbs: List<EmbyBreadcrumb> = emptyList(),
    val browseItems: List<EmbyMediaItem> = emptyList(),
    val detailItem: EmbyMediaItem? = null,
    val section: EmbyMusicSection? = null,
    val sectionItems: List<EmbyMediaItem> = emptyList(),
    val playlists: List<EmbyMediaItem> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<EmbyMediaItem> = emptyList(),
    val queue: List<EmbyMediaItem> = emptyList(),
    val currentIndex: Int = -1,
    val repeatMode: EmbyMusicRepeatMode = EmbyMusicRepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val playbackSpeed: Float = 1f,
    val sleepTimerMinutes: Int = 0,
    val showQueue: Boolean = false,
    val showSettings: Boolean = false,
    val downloads: List<EmbyMediaItem> = emptyList()
)
