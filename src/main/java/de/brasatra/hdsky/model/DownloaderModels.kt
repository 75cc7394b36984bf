/*
 * Models the downloader side of the resources tab: the two client kinds, a server's stored
 * settings together with its live stats, tasks and analytics, and the enums for filtering,
 * sorting, task actions, edits and deletion. It also holds the formatting helpers for sizes,
 * rates, remaining time and add dates. These helpers are pure functions. The Long extension forms
 * only delegate to the top-level ones.
 */
package de.brasatra.hdsky.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The two download clients the app can control. */
enum class DownloaderKind(val label: String) {
    QBITTORRENT("qBittorrent"),
    TRANSMISSION("Transmission"),
}

/** Sub-pages of the resources tab. */
enum class ResourceSubPage(val label: String) {
    SITE("站点资源"),
    DOWNLOADER("下载器"),
}

/** Server-wide numbers shown on the home card; speeds and limits in bytes/s, sizes in bytes. */
data class DownloaderStats(
    val uploadSpeed: Long = 0L,
    val downloadSpeed: Long = 0L,
    val torrentTotal: Int = 0,
    val uploading: Int = 0,
    val downloading: Int = 0,
    val seeding: Int = 0,
    val paused: Int = 0,
    val queued: Int = 0,
    val errors: Int = 0,
    val uploadLimit: Long = 0L,
    val downloadLimit: Long = 0L,
    val freeSpace: Long = 0L,
)

/**
 * Rates of one category for the analytics view, in bytes/s like DownloaderStats.
 */
data class DownloaderCategoryStat(
    val label: String,
    val downloadRate: Long,
    val uploadRate: Long,
)

/**
 * A single download/upload rate reading; analytics keeps a list of them.
 */
data class DownloaderSpeedSample(
    val downloadRate: Long = 0L,
    val uploadRate: Long = 0L,
)

data class DownloaderAnalytics(
    val categoryStats: List<DownloaderCategoryStat> = emptyList(),
    val allTimeDownload: Long = 0L,
    val allTimeUpload: Long = 0L,
    val sessionDownload: Long = 0L,
    val sessionUpload: Long = 0L,
    val speedSamples: List<DownloaderSpeedSample> = emptyList(),
)

/**
 * One configured qBittorrent or Transmission server. The first block is the stored configuration;
 * the rest is the live state of the last refresh and is never stored.
 */
data class DownloaderServer(
    val id: String,
    val kind: DownloaderKind,
    val name: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val apiToken: String = "",
    val ignoreSsl: Boolean = false,
    val group: String = "default",
    val hideUrl: Boolean = false,
    val isDefault: Boolean = false,
    val connected: Boolean = false,
    val version: String = "",
    val error: String = "",
    val stats: DownloaderStats = DownloaderStats(),
    val analytics: DownloaderAnalytics = DownloaderAnalytics(),
    val tasks: List<DownloadTask> = emptyList(),
    val defaultSavePath: String = "",
)

/** Key of a task row and of its detail sheet: the torrent's info hash. */
fun DownloaderServer.detailKeyOf(task: DownloadTask): String = task.id

/**
 * A server configuration as offered for import. Its id is a Long, matching
 * DownloaderUiState.cloudSelectedIds, while DownloaderServer uses a String id.
 */
data class CloudDownloaderConfig(
    val id: Long,
    val kind: DownloaderKind,
    val name: String,
    val url: String,
    val username: String,
    val password: String,
    val group: String,
    val hideUrl: Boolean,
    val isDefault: Boolean,
)

/**
 * A task's mapped state. rawStatus on DownloadTask keeps the client's own text, and UNKNOWN is the
 * default.
 */
enum class DownloadTaskStatus {
    ERROR,
    CHECKING,
    QUEUED,
    PAUSED,
    SEEDING,
    COMPLETED,
    UPLOADING,
    DOWNLOADING,
    UNKNOWN,
}

/** One torrent of a server; id is the info hash (both clients accept it). */
data class DownloadTask(
    val id: String,
    val title: String,
    val status: DownloadTaskStatus = DownloadTaskStatus.UNKNOWN,
    val rawStatus: String = "",
    val progress: Float = 0f,
    val category: String = "",
    val tags: String = "",
    val savePath: String = "",
    val trackerAddress: String = "",
    val addedAtSeconds: Long = 0L,
    val totalSize: Long = 0L,
    val completedSize: Long = 0L,
    val uploadedSize: Long = 0L,
    val uploadSpeed: Long = 0L,
    val downloadSpeed: Long = 0L,
    val etaSeconds: Long = -1L,
    val ratio: Float = 0f,
    val peers: String = "0/0",
)

/**
 * Filter choices of the task list. PAUSED_UPLOADING, PAUSED_DOWNLOADING and OTHER have no matching
 * DownloadTaskStatus entry.
 */
enum class DownloadFilterStatus(val label: String) {
    ALL("全部"),
    DOWNLOADING("下载中"),
    SEEDING("做种中"),
    UPLOADING("上传中"),
    PAUSED_UPLOADING("暂停上传"),
    PAUSED_DOWNLOADING("暂停下载"),
    CHECKING("校验中"),
    QUEUED("排队中"),
    ERROR("错误"),
    OTHER("其他"),
}

enum class DownloadSort(val label: String) {
    ADDED_TIME("添加时间"),
    NAME("名称"),
    SIZE("大小"),
    PROGRESS("进度"),
}

/**
 * Commands that apply to a task without extra input, unlike DownloaderTaskEditKind.
 */
enum class DownloaderTaskAction {
    START,
    PAUSE,
    REANNOUNCE,
    RECHECK,
}

/**
 * Edits that need a value, carried by DownloaderTaskEdit.
 */
enum class DownloaderTaskEditKind(val label: String) {
    PATH("更改路径"),
    CATEGORY("更改分类"),
    TAGS("编辑标签"),
    LIMIT("种子限速"),
}

/** For LIMIT, value is the download and secondaryValue the upload limit in KB/s (blank = unlimited). */
data class DownloaderTaskEdit(
    val kind: DownloaderTaskEditKind,
    val value: String,
    val secondaryValue: String = "",
)

/**
 * By default only the reannounce runs first. Files and seeding tasks are kept unless a flag says
 * otherwise.
 */
data class TaskDeleteOptions(
    val reannounceBeforeDelete: Boolean = true,
    val deleteFilesWithoutSeeds: Boolean = false,
    val deleteSeedingTasks: Boolean = false,
    val deleteFiles: Boolean = false,
)

/**
 * Units step by 1024. PB is the ceiling, so larger values stay in PB with a bigger number.
 */
private val byteUnits = listOf("B", "KB", "MB", "GB", "TB", "PB")

fun formatDownloadBytes(bytes: Long): String {
    /**
     * Zero and negative sizes both print "0 B".
     */
    if (bytes <= 0L) return "0 B"
    var value = bytes.toDouble()
    var unit = 0
    /**
     * Example: 1536 divides once to 1.5 at KB. 1023 never enters the loop.
     */
    while (value >= 1024 && unit < byteUnits.lastIndex) {
        value /= 1024
        unit++
    }
    /**
     * Below 1024 the exact integer is printed. Otherwise two decimals are printed with Locale.US
     * so the separator is always a dot, for example "1.50 KB".
     */
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.2f %s", value, byteUnits[unit])
}

fun formatDownloadRate(bytesPerSecond: Long): String = "${formatDownloadBytes(bytesPerSecond)}/s"

/** Seconds left; negative or the clients' "infinite" values (qB 8640000) show "∞". */
fun formatDownloadEta(seconds: Long): String {
    // 8,640,000 s is 100 days, so everything from there up shows infinity, as do negative values.
    if (seconds < 0L || seconds >= 8_640_000L) return "∞"
    // Example: 90061 s gives 1 day, 1 hour and 1 minute, printed as "1天1时". Only the two largest
    // non-zero units are shown.
    val days = seconds / 86_400
    val hours = seconds % 86_400 / 3_600
    val minutes = seconds % 3_600 / 60
    return when {
        days > 0 -> "${days}天${hours}时"
        hours > 0 -> "${hours}时${minutes}分"
        // With no days or hours, the remainder seconds % 60 gives values such as "2分5秒" for 125 s.
        minutes > 0 -> "${minutes}分${seconds % 60}秒"
        else -> "${seconds}秒"
    }
}

/**
 * Zero or negative means no date, shown as an empty string. The time is printed in the device's
 * default time zone, since the formatter sets none.
 */
fun formatDownloadAddedAt(epochSeconds: Long): String =
    if (epochSeconds <= 0L) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(epochSeconds * 1000))

/**
 * The extension and the top-level function would both compile to a static method taking one long,
 * so JvmName gives the extension a distinct JVM name.
 */
@JvmName("formatDownloadBytesOf")
fun Long.formatDownloadBytes(): String = formatDownloadBytes(this)
@JvmName("formatDownloadRateOf")
fun Long.formatDownloadRate(): String = formatDownloadRate(this)
@JvmName("formatDownloadEtaOf")
fun Long.formatDownloadEta(): String = formatDownloadEta(this)
