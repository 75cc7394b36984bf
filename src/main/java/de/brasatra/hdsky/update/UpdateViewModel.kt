/*
 * Runs the in-app update flow and publishes it as one StateFlow of UpdateUiState. A check fetches
 * a manifest from UpdateRepository, compares its version code with the build, picks an artifact
 * for the device ABIs and moves to AVAILABLE. download() enqueues that artifact, and a single
 * polling coroutine copies progress into state until DownloadManager reports success or failure. A
 * finished file is verified on the IO dispatcher before it becomes READY_TO_INSTALL. install()
 * then either sends the user to the install-permission settings or hands the file to
 * UpdateInstaller. Failures from every step, plus messages from UpdateInstallEvents, end in
 * showError.
 */
package de.brasatra.hdsky.update

import android.app.Application
import android.app.DownloadManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val startupPolicy = StartupUpdatePolicy()
    private val repository = UpdateRepository()
    private val downloads = UpdateDownloadManager(application)
    private val verifier = ApkVerifier(application)
    private val installer = UpdateInstaller(application)
    private val mutableState = MutableStateFlow(UpdateUiState())
    /**
     * Holds at most one polling coroutine, because pollDownload and download cancel the previous
     * job before starting another.
     */
    private var pollJob: Job? = null
    /**
     * Uses -1 when no download is tracked; it is set on enqueue or restore and reset by
     * cancelDownload.
     */
    private var currentDownloadId = -1L

    val state: StateFlow<UpdateUiState> = mutableState.asStateFlow()

    init {
        // Collects install error messages for as long as viewModelScope lives and turns each one
        // into the ERROR phase.
        viewModelScope.launch {
            UpdateInstallEvents.errors.collect { message ->
                showError(IllegalStateException(message))
            }
        }
    }

    fun checkAutomatically() {
        // Only automatic checks consult the startup policy, while manual checks go straight to
        // check(), which still applies canCheck.
        if (startupPolicy.shouldCheck(mutableState.value.phase)) {
            check(manual = false)
        }
    }

    fun onAppBackgrounded() {
        startupPolicy.onBackground()
    }

    fun checkManually() = check(manual = true)

    fun showDialog() {
        mutableState.update { it.copy(shouldShowDialog = true) }
    }

    fun dismissDialog() {
        // A required update keeps the dialog open, and an optional one also clears its message on
        // dismissal.
        if (!mutableState.value.required) {
            mutableState.update { it.copy(shouldShowDialog = false, message = null) }
        }
    }

    fun download() {
        val manifest = mutableState.value.manifest ?: return
        val artifact = mutableState.value.artifact ?: return
        // Prevents a second enqueue once the flow has moved past AVAILABLE.
        if (mutableState.value.phase != UpdatePhase.AVAILABLE) return
        pollJob?.cancel()
        runCatching { downloads.enqueue(artifact, manifest.versionName) }
            .onSuccess { id ->
                currentDownloadId = id
                mutableState.update {
                    it.copy(
                        phase = UpdatePhase.DOWNLOADING,
                        progress = 0f,
                        downloadedBytes = 0L,
                        totalBytes = artifact.size,
                        shouldShowDialog = true,
                        message = null,
                    )
                }
                pollDownload(id)
            }
            .onFailure(::showError)
    }

    fun cancelDownload() {
        pollJob?.cancel()
        downloads.cancel(currentDownloadId)
        currentDownloadId = -1L
        // Returns to AVAILABLE with no downloaded path, so download() can enqueue again.
        mutableState.update {
            it.copy(phase = UpdatePhase.AVAILABLE, progress = 0f, downloadedPath = null)
        }
    }

    fun install() {
        val file = mutableState.value.downloadedPath ?: return
        if (!installer.canInstallPackages()) {
            // This phase lets resumeAfterInstallPermission retry the install when the user comes
            // back from settings.
            mutableState.update {
                it.copy(phase = UpdatePhase.AWAITING_INSTALL_PERMISSION, message = null)
            }
            runCatching { installer.openInstallPermissionSettings() }
                .onFailure(::showError)
            return
        }
        mutableState.update { it.copy(phase = UpdatePhase.INSTALLING, message = null) }
        // The installer runs off the main thread, and any failure is switched back to Main before
        // it is reported.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { installer.install(File(file)) }
                .onFailure { error -> withContext(Dispatchers.Main) { showError(error) } }
        }
    }

    fun resumeAfterInstallPermission() {
        // Reinstalls only if permission was requested earlier and has now been granted.
        if (
            mutableState.value.phase == UpdatePhase.AWAITING_INSTALL_PERMISSION &&
            installer.canInstallPackages()
        ) {
            install()
        }
    }

    private fun check(manual: Boolean) {
        // When canCheck rejects the current phase, nothing changes, not even a move to CHECKING.
        if (!StartupUpdatePolicy.canCheck(mutableState.value.phase)) return
        mutableState.update {
            // Only manual checks show the dialog while they are running.
            it.copy(phase = UpdatePhase.CHECKING, shouldShowDialog = manual, message = null)
        }
        viewModelScope.launch {
            runCatching { repository.fetchManifest() }
                .onSuccess { manifest -> handleManifest(manifest, manual) }
                .onFailure { error ->
                    if (manual) showError(error) else mutableState.update {
                        it.copy(phase = UpdatePhase.IDLE)
                    }
                }
        }
    }

    private fun handleManifest(manifest: UpdateManifest, manual: Boolean) {
        // The whole state is replaced, which drops any earlier manifest or download path. For
        // example, manifest code 42 with build code 42 gives UP_TO_DATE.
        if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
            mutableState.value = UpdateUiState(
                phase = UpdatePhase.UP_TO_DATE,
                shouldShowDialog = manual,
                message = "当前已是最新版本",
            )
            return
        }
        if (Build.VERSION.SDK_INT < manifest.minSdk) {
            showError(IllegalStateException("此更新不支持当前 Android 版本"))
            return
        }
        // SUPPORTED_ABIS lists ABIs in the device's preference order, and null means no artifact
        // matched any of them.
        val artifact = manifest.artifactFor(Build.SUPPORTED_ABIS.toList())
        if (artifact == null) {
            showError(IllegalStateException("没有适合此设备架构的更新包"))
            return
        }
        mutableState.value = UpdateUiState(
            phase = UpdatePhase.AVAILABLE,
            manifest = manifest,
            artifact = artifact,
            totalBytes = artifact.size,
            shouldShowDialog = true,
        )
        // Runs after the new state is set, because verifyDownloadedFile reads the manifest and
        // artifact from that state.
        restoreDownloadIfPresent()
    }

    private fun restoreDownloadIfPresent() {
        val id = downloads.savedDownloadId()
        // When the saved id has no matching download, nothing is restored and currentDownloadId
        // stays unchanged.
        val status = downloads.query(id) ?: return
        currentDownloadId = id
        when (status.status) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_RUNNING -> pollDownload(id)
            // A download finished earlier goes straight to verification, and a null file leaves
            // the phase at AVAILABLE.
            DownloadManager.STATUS_SUCCESSFUL -> status.file?.let(::verifyDownloadedFile)
            else -> downloads.clearSavedDownload()
        }
    }

    private fun pollDownload(id: Long) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The loop exits only on a lost, successful or failed download, or when pollJob is
            // cancelled.
            while (true) {
                val status = downloads.query(id) ?: run {
                    showError(IllegalStateException("下载任务已丢失"))
                    return@launch
                }
                // When the reported total is 0, the state total is used instead. For example, 30
                // of 120 bytes gives 0.25, and the result is clamped to 0..1.
                val total = status.totalBytes.takeIf { it > 0L } ?: mutableState.value.totalBytes
                val progress = if (total > 0L) status.downloadedBytes.toFloat() / total else 0f
                mutableState.update {
                    it.copy(
                        phase = UpdatePhase.DOWNLOADING,
                        progress = progress.coerceIn(0f, 1f),
                        downloadedBytes = status.downloadedBytes,
                        totalBytes = total,
                    )
                }
                when (status.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        status.file?.let(::verifyDownloadedFile) ?: showError(
                            IllegalStateException("找不到已下载的 APK")
                        )
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> {
                        showError(IllegalStateException("下载失败（错误码 ${status.reason}）"))
                        return@launch
                    }
                    else -> delay(POLL_INTERVAL_MS)
                }
            }
        }
    }

    private fun verifyDownloadedFile(file: File) {
        // Without a manifest and artifact in state, the file is not verified and the phase is left
        // unchanged.
        val manifest = mutableState.value.manifest ?: return
        val artifact = mutableState.value.artifact ?: return
        // Progress is pinned at 1 because verification happens only after a successful download.
        mutableState.update {
            it.copy(phase = UpdatePhase.VERIFYING, progress = 1f)
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { verifier.verify(file, manifest, artifact) }
                .onSuccess {
                    downloads.clearSavedDownload()
                    mutableState.update {
                        it.copy(
                            phase = UpdatePhase.READY_TO_INSTALL,
                            downloadedPath = file.absolutePath,
                            message = null,
                        )
                    }
                }
                .onFailure { error ->
                    file.delete()
                    downloads.clearSavedDownload()
                    showError(error)
                }
        }
    }

    private fun showError(error: Throwable) {
        mutableState.update {
            it.copy(
                phase = UpdatePhase.ERROR,
                shouldShowDialog = true,
                message = error.message?.takeIf(String::isNotBlank) ?: "更新失败，请稍后重试",
            )
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * At 600 ms per poll, progress updates about 1.7 times per second.
         */
        private const val POLL_INTERVAL_MS = 600L
    }
}
