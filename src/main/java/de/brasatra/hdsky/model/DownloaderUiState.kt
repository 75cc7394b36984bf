/*
 * Holds the UI state for the downloader page and the qBittorrent torrent detail sheet.
 * DownloaderUiState carries the servers, the selected sub-page, dialog flags, the cloud-import
 * selection and the task list's query, sort and filters. When taskDetails is set, it points at one
 * task by serverId and taskId and carries loaded QbTorrentDetails split into trackers, peers and
 * files. QbTracker turns the numeric tracker status into a label.
 */
package de.brasatra.hdsky.model

import de.brasatra.hdsky.data.QbTorrentOption

/**
 * detailServerId and taskDetails.serverId refer to DownloaderServer.id. cloudSelectedIds refers to
 * CloudDownloaderConfig.id.
 */
data class DownloaderUiState(
    val servers: List<DownloaderServer> = emptyList(),
    val selectedPage: ResourceSubPage = ResourceSubPage.SITE,
    val detailServerId: String? = null,
    val showAnalytics: Boolean = false,
    val refreshing: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val addServerVisible: Boolean = false,
    val addTorrentVisible: Boolean = false,
    val filterVisible: Boolean = false,
    val cloudDialogVisible: Boolean = false,
    val cloudConfigs: List<CloudDownloaderConfig> = emptyList(),
    val cloudSelectedIds: Set<Long> = emptySet(),
    val cloudLoading: Boolean = false,
    val taskDetails: DownloaderTaskDetailsState? = null,
    val query: String = "",
    val sort: DownloadSort = DownloadSort.ADDED_TIME,
    val reverse: Boolean = false,
    val statusFilter: DownloadFilterStatus = DownloadFilterStatus.ALL,
    val categoryFilter: String = "",
    val tagFilter: String = "",
    val savePathFilter: String = "",
    val trackerFilter: String = "",
)

/**
 * Tabs of the detail sheet; INFO is the default selection in DownloaderTaskDetailsState.
 */
enum class QbTorrentDetailTab(val label: String) {
    INFO("信息"),
    TRACKERS("Tracker"),
    PEERS("用户"),
    FILES("文件"),
}

/** Actions of the info tab that change the torrent itself. */
sealed interface QbTorrentInfoCommand {
    /**
     * Each command carries the single new value it sets.
     */
    data class Rename(val name: String) : QbTorrentInfoCommand
    data class SetLocation(val path: String) : QbTorrentInfoCommand
    data class SetCategory(val category: String) : QbTorrentInfoCommand
}

/**
 * taskId is the info hash that DownloadTask.id also holds. loading, error and details are separate
 * fields, so a view may hold old details while showing an error.
 */
data class DownloaderTaskDetailsState(
    val serverId: String,
    val taskId: String,
    val selectedTab: QbTorrentDetailTab = QbTorrentDetailTab.INFO,
    val loading: Boolean = false,
    val error: String? = null,
    val details: QbTorrentDetails? = null,
)

/** qBittorrent's own view of one torrent (torrents/properties, trackers, peers, files). */
data class QbTorrentDetails(
    val hash: String,
    val name: String,
    val state: String = "",
    val savePath: String = "",
    val category: String = "",
    val tags: String = "",
    val comment: String = "",
    val createdBy: String = "",
    val totalSize: Long = 0L,
    val pieceSize: Long = 0L,
    val piecesHave: Int = 0,
    val piecesNum: Int = 0,
    val additionDate: Long = 0L,
    val completionDate: Long = 0L,
    val shareRatio: Double = 0.0,
    val seeds: Int = 0,
    val seedsTotal: Int = 0,
    val peers: Int = 0,
    val peersTotal: Int = 0,
    val uploaded: Long = 0L,
    val downloaded: Long = 0L,
    val isPrivate: Boolean = false,
    val magnetUri: String = "",
    val options: Map<QbTorrentOption, Boolean> = emptyMap(),
    val trackers: List<QbTracker> = emptyList(),
    val connectedPeers: List<QbPeer> = emptyList(),
    val files: List<QbFile> = emptyList(),
)

/**
 * status is the numeric code that statusLabel translates.
 */
data class QbTracker(
    val url: String,
    val status: Int,
    val tier: Int,
    val message: String,
    val seeds: Int,
    val leeches: Int,
    val peers: Int,
    val downloaded: Int,
) {
    /** DHT, PeX and LSD rows ("** [DHT] **") are not real trackers and can't be edited. */
    val editable: Boolean get() = !url.startsWith("** [")

    /**
     * Codes 0 to 4 have labels. Any other code, negative included, falls to the unknown label, and
     * code 2 gives the working label.
     */
    val statusLabel: String
        get() = when (status) {
            0 -> "已禁用"
            1 -> "未联系"
            2 -> "工作中"
            3 -> "更新中"
            4 -> "未工作"
            else -> "未知"
        }
}

data class QbPeer(
    val address: String,
    val client: String,
    val progress: Float,
    val downloadSpeed: Long,
    val uploadSpeed: Long,
    val downloaded: Long,
    val uploaded: Long,
    val flags: String,
)

data class QbFile(
    val index: Int,
    val name: String,
    val size: Long,
    val progress: Float,
    val priority: Int,
)
