/*
 * Drives DownloaderViewModel against real qBittorrent and Transmission daemons from TestDaemons,
 * each test with a new view model. Daemon state changes asynchronously, so task and gone poll the
 * state and call autoRefresh until a task shows up or is gone. addFile writes data and a matching
 * torrent inside the daemon's save directory, then adds it paused through the calls the add dialog
 * makes. Task names carry nanoTime, so tasks left on the shared daemons by other tests never
 * match. Server lists persist, which the restart test relies on.
 */
package de.brasatra.hdsky.downloader

import android.net.Uri
import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.ResourceSubPage
import de.brasatra.hdsky.model.TaskDeleteOptions
import de.brasatra.hdsky.ui.DownloaderViewModel
import de.brasatra.hdsky.ui.screens.filterStatusForTask
import de.brasatra.hdsky.ui.screens.filteredTasks
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The downloader jobs through DownloaderViewModel against real qbittorrent-nox and transmission-daemon. */
@RunWith(RobolectricTestRunner::class)
class DownloaderJobsTest {
    private val qb = TestDaemons.qbittorrent
    private val tr = TestDaemons.transmission

    private fun DownloaderViewModel.addQb(password: String = qb.password): DownloaderServer {
        addServer(DownloaderKind.QBITTORRENT, "家里 qB", qb.url.removePrefix("http://") + "/", qb.username, password, "", false)
        return state.await { s -> s.servers.any { it.kind == DownloaderKind.QBITTORRENT && (it.connected || it.error.isNotBlank()) } }
            .servers.first { it.kind == DownloaderKind.QBITTORRENT }
    }

    /**
     * The match is kept in found, because await returns the state, not the task. States taken
     * during a refresh are skipped, and a refresh is started each time the task is still missing,
     * for up to 40 s.
     */
    private fun DownloaderViewModel.task(serverId: String, name: String, check: (DownloadTask) -> Boolean = { true }): DownloadTask {
        var found: DownloadTask? = null
        state.await(timeoutMs = 40_000) { s ->
            if (s.refreshing) return@await false
            found = s.servers.first { it.id == serverId }.tasks.firstOrNull { it.title == name && check(it) }
            if (found == null) autoRefresh()
            found != null
        }
        return found!!
    }

    /**
     * The mirror of task: it keeps refreshing until no task of that name is left on the server.
     */
    private fun DownloaderViewModel.gone(serverId: String, name: String) = state.await(timeoutMs = 40_000) { s ->
        val present = s.servers.first { it.id == serverId }.tasks.any { it.title == name }
        if (present) autoRefresh()
        !present
    }

    /** A fresh .torrent with its data beside it, added paused through the add-torrent dialog's path. */
    private fun DownloaderViewModel.addFile(server: DownloaderServer, daemonDir: File, name: String, pieceLength: Int = 16384): DownloadTask {
        // The data goes in a new directory under the daemon's save directory, so the daemon finds
        // it at the same path.
        val dir = Files.createTempDirectory(daemonDir.toPath(), "t").toFile()
        // The default piece length uses makeTorrent's bytes as they are. Any other length rebuilds
        // the torrent, which gives a different hash for the same data.
        val bytes = TestDaemons.makeTorrent(dir, name).let { if (pieceLength == 16384) it else remake(dir, name, pieceLength) }
        // The piece length is part of the file name, so torrents of the same data with different
        // sizes do not overwrite each other.
        val file = File(dir.parentFile, "$name.$pieceLength.torrent").apply { writeBytes(bytes) }
        openDetail(server.id)
        openAddTorrent()
        // The added torrent's save path is the data's own directory, so the daemon can check and
        // seed the existing file.
        addTorrent("", Uri.fromFile(file), dir.absolutePath, true)
        return task(server.id, name)
    }

    private fun remake(dir: File, name: String, pieceLength: Int): ByteArray =
        de.brasatra.hdsky.stubs.Bencode.torrent(name, File(dir, name).readBytes(), "http://127.0.0.1:9/announce", pieceLength)

    @Test
    fun serversAreListedWithStatusRefreshedAndKeptAcrossRestarts() {
        val vm = DownloaderViewModel(app)
        vm.selectPage(ResourceSubPage.DOWNLOADER)
        vm.addQb()
        // A blank name is given here, and the server is later listed as "Transmission".
        vm.addServer(DownloaderKind.TRANSMISSION, "", tr.url, tr.username, tr.password, "", false)
        var state = vm.state.await { s -> s.servers.size == 2 && s.servers.all { it.connected } }
        assertEquals("v4.5.2", state.servers[0].version)
        assertEquals("3.00", state.servers[1].version)
        assertEquals("Transmission", state.servers[1].name)
        // The first server added becomes the default.
        assertTrue(state.servers[0].isDefault)

        vm.toggleAnalytics()
        vm.refresh()
        // The wait needs at least two speed samples on each server, so it covers more than one
        // refresh.
        state = vm.state.await { !it.refreshing && it.servers.all { s -> s.analytics.speedSamples.size >= 2 } }
        assertTrue(state.showAnalytics)
        assertTrue(state.servers.all { it.defaultSavePath.isNotBlank() } && state.servers[1].stats.freeSpace > 0)

        // Another start of the app reads the same list; deleting is local only.
        val again = DownloaderViewModel(app)
        // A new view model loads the same servers, in the same order, from storage.
        assertEquals(state.servers.map { it.id }, again.state.value.servers.map { it.id })
        again.deleteServer(state.servers[1].id)
        // The deletion persists: a third instance sees one server.
        assertEquals(1, DownloaderViewModel(app).state.value.servers.size)
    }

    @Test
    fun wrongPasswordShowsOfflineWithTheClientsError() {
        val vm = DownloaderViewModel(app)
        val server = vm.addQb(password = "wrong")
        assertFalse(server.connected)
        // The error from qBittorrent is shown, and the server still counts as added, as the
        // message on the next line shows.
        assertEquals("qBittorrent 用户名或密码错误", server.error)
        assertEquals("已添加下载器 家里 qB", vm.state.value.message)
        vm.consumeMessage()
        assertNull(vm.state.value.message)
    }

    @Test
    fun serverConfigsAreBackedUpToThePortalAndRestored() {
        startPortal().use {
            val vm = DownloaderViewModel(app)
            val server = vm.addQb()
            vm.openCloudDownloaderManager()
            // Opening the cloud manager loads the configs; exactly one is expected, the server
            // just added.
            val cloud = vm.state.await { !it.cloudLoading && it.cloudConfigs.isNotEmpty() }.cloudConfigs.single()
            assertEquals(server.url, cloud.url)
            vm.deleteServer(server.id)
            vm.toggleCloudDownloaderSelection(cloud.id)
            vm.downloadSelectedCloudDownloaders()
            val restored = vm.state.await { s -> s.servers.any { it.connected } }.servers.single()
            // The restored config brings back the password, so the server connects again.
            assertEquals(qb.password, restored.password)
            vm.toggleCloudDownloaderSelection(cloud.id)
            vm.deleteSelectedCloudDownloaders()
            assertTrue(vm.state.await { !it.cloudLoading && it.message?.startsWith("已删除") == true }.cloudConfigs.isEmpty())
        }
    }

    @Test
    fun addTorrentThenFilterControlEditAndDelete() {
        val vm = DownloaderViewModel(app)
        val server = vm.addQb()
        val name = "job-${System.nanoTime()}.bin"
        val added = vm.addFile(server, qb.saveDir, name)
        // A paused add may still be checking. The raw status is the assert's message, so a failure
        // shows it.
        assertTrue(added.rawStatus, filterStatusForTask(added).name.startsWith("PAUSED") || added.rawStatus.startsWith("checking"))

        vm.controlTasks(server.id, listOf(added.id), DownloaderTaskAction.START)
        vm.state.await { it.message == "已开始 1 个种子" }
        // Started, qBittorrent checks the data that is already there and seeds it.
        vm.task(server.id, name) { it.progress >= 1f && !it.rawStatus.startsWith("checking") }
        vm.controlTasks(server.id, listOf(added.id), DownloaderTaskAction.REANNOUNCE)
        vm.state.await { it.message == "已重新汇报 1 个种子" }
        vm.controlTasks(server.id, listOf(added.id), DownloaderTaskAction.PAUSE)
        vm.state.await { it.message == "已暂停 1 个种子" }
        vm.task(server.id, name) { it.rawStatus == "pausedUP" }
        vm.controlTasks(server.id, listOf(added.id), DownloaderTaskAction.RECHECK)
        vm.state.await { it.message == "已重新校验 1 个种子" }
        vm.task(server.id, name) { it.rawStatus == "pausedUP" }

        // Filter and search run on the open server's tasks.
        vm.setQuery(name.take(12))
        vm.setStatusFilter(DownloadFilterStatus.PAUSED_UPLOADING)
        val shown = filteredTasks(vm.state.value.servers.first().tasks, vm.state.value)
        assertEquals(listOf(name), shown.map { it.title })
        vm.setStatusFilter(DownloadFilterStatus.DOWNLOADING)
        assertTrue(filteredTasks(vm.state.value.servers.first().tasks, vm.state.value).isEmpty())

        vm.editTasks(server.id, listOf(added.id), DownloaderTaskEdit(DownloaderTaskEditKind.CATEGORY, "影视"))
        vm.editTasks(server.id, listOf(added.id), DownloaderTaskEdit(DownloaderTaskEditKind.TAGS, "hd, 电影"))
        vm.editTasks(server.id, listOf(added.id), DownloaderTaskEdit(DownloaderTaskEditKind.LIMIT, "100", ""))
        // Tags are kept as typed, including the comma and space.
        val edited = vm.task(server.id, name) { it.category == "影视" && it.tags == "hd, 电影" }
        assertNull(vm.state.value.error)
        val moved = File(qb.saveDir, "moved-${System.nanoTime()}").apply { mkdirs() }
        vm.editTasks(server.id, listOf(edited.id), DownloaderTaskEdit(DownloaderTaskEditKind.PATH, moved.absolutePath))
        // trimEnd allows the daemon to report the path with or without a trailing slash.
        vm.task(server.id, name) { it.savePath.trimEnd('/') == moved.absolutePath }

        vm.deleteTasks(server.id, listOf(added.id), TaskDeleteOptions(reannounceBeforeDelete = true, deleteFiles = true))
        vm.gone(server.id, name)
        assertEquals("已删除 1 个种子", vm.state.value.message)
    }

    @Test
    fun deletingWithCrossSeedsTakesTheOtherCopyAndTheFiles() {
        val vm = DownloaderViewModel(app)
        val server = vm.addQb()
        val name = "seed-${System.nanoTime()}.bin"
        val first = vm.addFile(server, qb.saveDir, name)
        // The same file as a second torrent (other piece size, so another hash): a cross-seed.
        val dir = File(first.savePath)
        // 32768 instead of 16384 gives a second hash for the same file.
        File(dir.parentFile, "second.torrent").writeBytes(remake(dir, name, 32768))
        vm.addTorrent("", Uri.fromFile(File(dir.parentFile, "second.torrent")), dir.absolutePath, true)
        vm.state.await(timeoutMs = 40_000) { s ->
            val count = s.servers.first().tasks.count { it.title == name }
            if (count < 2) vm.autoRefresh()
            count == 2
        }
        // Deleting only the first task, with deleteSeedingTasks, also removes the task that seeds
        // the same data.
        vm.deleteTasks(server.id, listOf(first.id), TaskDeleteOptions(deleteSeedingTasks = true, deleteFilesWithoutSeeds = true))
        vm.gone(server.id, name)
        assertEquals("已删除 2 个种子", vm.state.value.message)
        // The daemon removes the files after the tasks are gone, so the test waits for it.
        vm.state.await { !File(dir, name).exists() }
    }

    @Test
    fun qbDetailSheetShowsAndChangesTrackersFilesAndOptions() {
        val vm = DownloaderViewModel(app)
        val server = vm.addQb()
        val name = "sheet-${System.nanoTime()}.bin"
        val task = vm.addFile(server, qb.saveDir, name)
        // The id passed is the task's id; the let returns task.id and does not use the server.
        vm.openTaskDetails(server.let { task.id })
        var details = vm.state.await { it.taskDetails?.details != null }.taskDetails!!.details!!
        assertEquals(name, details.name)
        assertTrue(details.trackers.any { it.url == "http://127.0.0.1:9/announce" })
        assertEquals(1, details.files.size)

        vm.addQbTrackers("http://127.0.0.1:9/b\n\n")
        vm.state.await { s -> s.taskDetails?.details?.trackers.orEmpty().any { it.url == "http://127.0.0.1:9/b" } }
        vm.editQbTracker("http://127.0.0.1:9/b", "http://127.0.0.1:9/c")
        vm.state.await { s -> s.taskDetails?.details?.trackers.orEmpty().any { it.url == "http://127.0.0.1:9/c" } }
        vm.removeQbTracker("http://127.0.0.1:9/c")
        vm.state.await { s -> s.taskDetails?.loading == false && s.taskDetails?.details?.trackers.orEmpty().none { it.url.endsWith("/c") } }
        // File index 0, the torrent's only file, gets priority 0.
        vm.setQbFilePriority(listOf(0), 0)
        vm.state.await { s -> s.taskDetails?.details?.files?.first()?.priority == 0 }
        vm.setQbTorrentOption(QbTorrentOption.SEQUENTIAL_DOWNLOAD, true)
        details = vm.state.await { s -> s.taskDetails?.details?.options?.get(QbTorrentOption.SEQUENTIAL_DOWNLOAD) == true }.taskDetails!!.details!!
        assertNull(vm.state.value.taskDetails?.error)
        // An unknown tracker is refused by qBittorrent and shown in the sheet.
        vm.editQbTracker("http://127.0.0.1:9/none", "http://127.0.0.1:9/d")
        // The edit of a tracker that does not exist fails, and the failure reaches the state's
        // error.
        assertNotNull(vm.state.await { it.error != null }.error)
        vm.closeTaskDetails()
        assertNull(vm.state.value.taskDetails)
        // For qBittorrent the task's id is its torrent hash.
        assertEquals(task.id, details.hash)
    }

    @Test
    fun transmissionAddsWithLabelsAndControlsTasks() {
        val vm = DownloaderViewModel(app)
        vm.addServer(DownloaderKind.TRANSMISSION, "TR", tr.url, tr.username, tr.password, "", false)
        val server = vm.state.await { s -> s.servers.any { it.connected } }.servers.single()
        val name = "tr-${System.nanoTime()}.bin"
        val task = vm.addFile(server, tr.saveDir, name)
        vm.controlTasks(server.id, listOf(task.id), DownloaderTaskAction.START)
        vm.task(server.id, name) { it.rawStatus == "seeding" }
        vm.controlTasks(server.id, listOf(task.id), DownloaderTaskAction.PAUSE)
        vm.state.await { it.message == "已暂停 1 个种子" }
        // A stopped Transmission task whose data is complete falls under the PAUSED_UPLOADING
        // filter.
        assertEquals(DownloadFilterStatus.PAUSED_UPLOADING, vm.task(server.id, name) { it.rawStatus == "stopped" }.let(::filterStatusForTask))
        vm.editTasks(server.id, listOf(task.id), DownloaderTaskEdit(DownloaderTaskEditKind.TAGS, "a, b"))
        vm.task(server.id, name) { it.tags == "a, b" }
        vm.editTasks(server.id, listOf(task.id), DownloaderTaskEdit(DownloaderTaskEditKind.CATEGORY, "movies"))
        // On Transmission the category is stored as the first label, ahead of the existing tags.
        vm.task(server.id, name) { it.tags == "movies, a, b" }
        vm.deleteTasks(server.id, listOf(task.id), TaskDeleteOptions(reannounceBeforeDelete = false))
        vm.gone(server.id, name)
        // Deleting without deleteFiles leaves the data on disk.
        assertTrue(File(task.savePath, name).exists())
    }

    @Suppress("unused")
    private fun DownloaderUiState.server(id: String) = servers.first { it.id == id }
}
