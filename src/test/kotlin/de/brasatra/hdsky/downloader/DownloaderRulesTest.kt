/*
 * Checks the pure helpers behind the downloader screens without any daemon or UI. It covers how a
 * task's status maps to a filter bucket, how filteredTasks filters and orders a list under a
 * DownloaderUiState, how edits and limits are validated and formatted, and how planTaskDeletion
 * splits tasks between deleting and keeping files. Each test builds DownloadTask values directly
 * and compares the helpers' output with fixed expectations.
 */
package de.brasatra.hdsky.downloader

import de.brasatra.hdsky.data.QbittorrentClient
import de.brasatra.hdsky.data.downloaderLimitBytes
import de.brasatra.hdsky.data.normalizeDownloaderUrl
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.model.formatDownloadBytes
import de.brasatra.hdsky.model.formatDownloadEta
import de.brasatra.hdsky.ui.planTaskDeletion
import de.brasatra.hdsky.ui.screens.filterStatusForTask
import de.brasatra.hdsky.ui.screens.filteredTasks
import de.brasatra.hdsky.ui.screens.parseLimit
import de.brasatra.hdsky.ui.taskEditProblem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the downloader jobs rest on: status buckets, filters and sort, edit checks, deletion of cross-seeds. */
class DownloaderRulesTest {
    /**
     * Builds a task whose id, title and rawStatus are all the given qBittorrent state string and
     * whose status comes from QbittorrentClient.status, so each bucket check runs both the client
     * mapping and filterStatusForTask.
     */
    private fun qb(state: String, progress: Float = 0.5f) =
        DownloadTask(id = state, title = state, status = QbittorrentClient.status(state), rawStatus = state, progress = progress)

    @Test
    fun qbittorrentStatesFallIntoTheFilterBuckets() {
        val expected = mapOf(
            "missingFiles" to DownloadFilterStatus.ERROR,
            "checkingResumeData" to DownloadFilterStatus.CHECKING,
            "queuedDL" to DownloadFilterStatus.QUEUED,
            "pausedUP" to DownloadFilterStatus.PAUSED_UPLOADING,
            "pausedDL" to DownloadFilterStatus.PAUSED_DOWNLOADING,
            "stalledUP" to DownloadFilterStatus.SEEDING,
            "forcedUP" to DownloadFilterStatus.UPLOADING,
            "metaDL" to DownloadFilterStatus.DOWNLOADING,
            "moving" to DownloadFilterStatus.OTHER,
        )
        // The state doubles as the assertion message, so a failure names the offending state.
        // Every task here has progress 0.5, yet pausedUP still lands in PAUSED_UPLOADING, so a
        // qBittorrent raw hint outranks progress.
        expected.forEach { (state, bucket) -> assertEquals(state, bucket, filterStatusForTask(qb(state))) }
        // Without a raw hint a paused task is placed by progress (Transmission's "stopped").
        val stopped = DownloadTask(id = "t", title = "t", status = DownloadTaskStatus.PAUSED, rawStatus = "stopped", progress = 0.9995f)
        // At progress 0.9995 the stopped task counts as complete enough for the paused-uploading
        // bucket.
        assertEquals(DownloadFilterStatus.PAUSED_UPLOADING, filterStatusForTask(stopped))
        // At 0.998 the same task drops to PAUSED_DOWNLOADING, so the cut-off lies between these
        // two values.
        assertEquals(DownloadFilterStatus.PAUSED_DOWNLOADING, filterStatusForTask(stopped.copy(progress = 0.998f)))
        // An ERROR status wins over the progress rule whatever the progress.
        assertEquals(DownloadFilterStatus.ERROR, filterStatusForTask(stopped.copy(status = DownloadTaskStatus.ERROR)))
    }

    @Test
    fun filtersMatchCaseInsensitiveSubstringsAndSortIsStableAndReversible() {
        val tasks = listOf(
            DownloadTask("1", "Alpha", category = "Movies", tags = "hd", savePath = "/data/a", trackerAddress = "https://t.one/announce", addedAtSeconds = 3, totalSize = 10, progress = 1f),
            DownloadTask("2", "beta", category = "TV", tags = "hd, kids", savePath = "/data/b", trackerAddress = "https://t.two/announce", addedAtSeconds = 1, totalSize = 30, progress = 0.2f),
            DownloadTask("3", "Gamma", category = "tv", tags = "", savePath = "/other", trackerAddress = "", addedAtSeconds = 2, totalSize = 30, progress = 0.5f),
        )
        fun ids(state: DownloaderUiState) = filteredTasks(tasks, state).map { it.id }
        val base = DownloaderUiState()
        // With no sort chosen, tasks come newest first by addedAtSeconds: values 3, 2, 1 give ids
        // 1, 3, 2.
        assertEquals(listOf("1", "3", "2"), ids(base))
        // Name sort ignores case, giving Alpha, beta, Gamma.
        assertEquals(listOf("1", "2", "3"), ids(base.copy(sort = DownloadSort.NAME)))
        // Size sort is descending. Tasks 2 and 3 both have 30 and keep their input order, which is
        // the stability the test name refers to, and task 1 with 10 comes last.
        assertEquals(listOf("2", "3", "1"), ids(base.copy(sort = DownloadSort.SIZE)))
        // Progress sort is descending: 1.0, 0.5, 0.2.
        assertEquals(listOf("1", "3", "2"), ids(base.copy(sort = DownloadSort.PROGRESS)))
        // reverse flips the default newest-first order.
        assertEquals(listOf("2", "3", "1"), ids(base.copy(reverse = true)))
        // The query matches save paths and titles case-insensitively: "/DATA/A" finds task 1 by
        // its path, and "gam" finds Gamma by its title.
        assertEquals(listOf("1", "3"), ids(base.copy(query = "/DATA/A")) + ids(base.copy(query = "gam")))
        // The category filter ignores case, so "TV" takes both "TV" and "tv", still in default
        // order.
        assertEquals(listOf("3", "2"), ids(base.copy(categoryFilter = "TV")))
        // Tags match as a substring of the comma-separated tag string, ignoring case.
        assertEquals(listOf("2"), ids(base.copy(tagFilter = "KIDS")))
        // Filters combine: tasks 1 and 2 both sit under "/data", but only task 1's tracker
        // contains "t.one".
        assertEquals(listOf("1"), ids(base.copy(trackerFilter = "t.one", savePathFilter = "/data")))
        // Task 1, built with no status, passes the OTHER status filter together with the query.
        assertEquals(listOf("1"), ids(base.copy(statusFilter = DownloadFilterStatus.OTHER, query = "alpha")))
    }

    @Test
    fun editsAndLimitsAreCheckedBeforeSending() {
        // A path of a single space is rejected like an empty one, so the value is checked for
        // blankness, not only emptiness.
        assertEquals("请输入保存路径", taskEditProblem(DownloaderTaskEdit(DownloaderTaskEditKind.PATH, " ")))
        assertEquals("请输入分类", taskEditProblem(DownloaderTaskEdit(DownloaderTaskEditKind.CATEGORY, "")))
        // Empty tags and empty limits are both accepted.
        assertNull(taskEditProblem(DownloaderTaskEdit(DownloaderTaskEditKind.TAGS, "")))
        assertNull(taskEditProblem(DownloaderTaskEdit(DownloaderTaskEditKind.LIMIT, "", "")))
        // The second value of a LIMIT edit is the upload limit. A decimal such as 1.5 is rejected
        // there, while the download value 10 passes.
        assertEquals("上传限速必须是数字", taskEditProblem(DownloaderTaskEdit(DownloaderTaskEditKind.LIMIT, "10", "1.5")))
        // A blank limit yields 0, "2" is read as KB and becomes 2 × 1024 = 2048 bytes, and a
        // negative value yields null.
        assertEquals(0L, downloaderLimitBytes(" "))
        assertEquals(2048L, downloaderLimitBytes("2"))
        assertNull(downloaderLimitBytes("-1"))
        assertTrue(parseLimit("abc").invalid)
        // parseLimit trims its input, so " 12 " is valid and keeps "12".
        assertFalse(parseLimit(" 12 ").invalid)
        assertEquals("12", parseLimit(" 12 ").value)
        assertEquals("http://nas:8080", normalizeDownloaderUrl(" nas:8080// "))
        // 1536 / 1024 = 1.5, shown with two decimals.
        assertEquals("1.50 KB", formatDownloadBytes(1536))
        // An ETA of 8,640,000 seconds shows as ∞, and 3,660 seconds shows as 1 hour 1 minute.
        assertEquals("∞", formatDownloadEta(8_640_000))
        assertEquals("1时1分", formatDownloadEta(3_660))
    }

    @Test
    fun deletionTakesCrossSeedsOnlyWhenAskedAndKeepsSharedFiles() {
        // a and b share title and size, and the plan below links them as a cross-seed pair. c has
        // no partner.
        val a = DownloadTask("a", "Movie.mkv", totalSize = 100)
        val b = DownloadTask("b", "Movie.mkv", totalSize = 100)
        val c = DownloadTask("c", "Other.mkv", totalSize = 100)
        val tasks = listOf(a, b, c)
        planTaskDeletion(tasks, listOf("a", "c"), TaskDeleteOptions(deleteFilesWithoutSeeds = true)).let {
            // a's content stays in b, so its files stay; c has no cross-seed.
            assertEquals(listOf("c"), it.withFiles)
            assertEquals(listOf("a"), it.keepFiles)
        }
        // deleteSeedingTasks pulls the partner b into the deletion, and with no seeder left, both
        // lose their files.
        planTaskDeletion(tasks, listOf("a"), TaskDeleteOptions(deleteSeedingTasks = true, deleteFilesWithoutSeeds = true)).let {
            assertEquals(listOf("a", "b"), it.withFiles)
        }
        // Plain deleteFiles removes a's files even though b still shares them, and nothing is
        // listed as kept.
        planTaskDeletion(tasks, listOf("a"), TaskDeleteOptions(deleteFiles = true)).let {
            assertEquals(listOf("a"), it.withFiles)
            assertTrue(it.keepFiles.isEmpty())
        }
    }
}
