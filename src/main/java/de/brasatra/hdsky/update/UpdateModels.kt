/*
 * Holds the pieces of the in-app APK update: the phase enum, the manifest with one artifact per
 * ABI, the UI state, the startup check policy and the installer error stream.
 * UpdateDownloadManager queues the artifact with the system DownloadManager and keeps its id in
 * shared preferences, so a later query can find the download again. ApkVerifier checks the
 * finished file against the manifest and the expected certificate digest. UpdateInstaller then
 * streams the file into a PackageInstaller session. The installer's result arrives as a broadcast,
 * and a failure reaches the UI only through UpdateInstallEvents.
 */
package de.brasatra.hdsky.update

import android.annotation.SuppressLint
import android.app.Application
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Version code of this build, as UpdateViewModel compares it. */
internal const val INSTALLED_VERSION_CODE = 105L

/**
 * canCheck treats CHECKING, DOWNLOADING, VERIFYING and INSTALLING as busy, and every other phase
 * allows a new check.
 */
enum class UpdatePhase {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    VERIFYING,
    READY_TO_INSTALL,
    AWAITING_INSTALL_PERMISSION,
    INSTALLING,
    ERROR,
}

/**
 * size is compared with the file length in bytes, and sha256 is hex that is uppercased before the
 * comparison.
 */
data class UpdateArtifact(
    val abi: String,
    val url: String,
    val size: Long,
    val sha256: String,
)

data class UpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val minimumSupportedVersionCode: Long,
    val publishedAt: String,
    val releaseNotes: List<String>,
    val artifacts: List<UpdateArtifact>,
) {
    /** The first artifact in the device's ABI preference order. */
    fun artifactFor(abis: List<String>): UpdateArtifact? =
        abis.firstNotNullOfOrNull { abi -> artifacts.firstOrNull { it.abi == abi } }
}

data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val shouldShowDialog: Boolean = false,
    val message: String? = null,
    val manifest: UpdateManifest? = null,
    val artifact: UpdateArtifact? = null,
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadedPath: String? = null,
) {
    /** The installed build is below the manifest's minimum supported version. */
    val required: Boolean
        get() = (manifest?.minimumSupportedVersionCode ?: 0L) > INSTALLED_VERSION_CODE

    val dialogVisible: Boolean
        get() = shouldShowDialog

    /**
     * An artifact is set only when one matched this device, so a manifest alone does not count as
     * an available update.
     */
    val updateAvailable: Boolean
        get() = manifest != null && artifact != null && phase != UpdatePhase.UP_TO_DATE
}

/** Checks once per start: again only after the app went to the background. */
class StartupUpdatePolicy {
    /**
     * Set once a check has been granted, and cleared only by onBackground.
     */
    private var checked = false

    fun shouldCheck(phase: UpdatePhase): Boolean {
        // A busy phase refuses without setting the flag, so a later call in the same start can
        // still grant the check.
        if (checked || !canCheck(phase)) return false
        checked = true
        return true
    }

    fun onBackground() {
        checked = false
    }

    companion object {
        fun canCheck(phase: UpdatePhase): Boolean = when (phase) {
            UpdatePhase.CHECKING,
            UpdatePhase.DOWNLOADING,
            UpdatePhase.VERIFYING,
            UpdatePhase.INSTALLING -> false
            else -> true
        }
    }
}

/** Errors reported by the system installer's status callback. */
object UpdateInstallEvents {
    /**
     * With replay 0, an emission made while nobody collects is lost. The extra buffer of 4 lets
     * tryEmit succeed without suspending for collectors that fall behind by up to four messages.
     */
    private val mutableErrors = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val errors: SharedFlow<String> = mutableErrors.asSharedFlow()

    fun report(message: String) {
        // The result of tryEmit is ignored, so a message dropped because of a full buffer goes
        // unreported.
        mutableErrors.tryEmit(message)
    }
}

class UpdateDownloadManager(private val app: Application) {
    data class Status(
        val status: Int,
        val file: File?,
        val totalBytes: Long,
        val downloadedBytes: Long,
        val reason: Int,
    )

    /**
     * Both are getters, so the system service and the preferences are looked up again on each
     * access.
     */
    private val manager get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val preferences get() = app.getSharedPreferences("apk_update", Context.MODE_PRIVATE)

    fun enqueue(artifact: UpdateArtifact, versionName: String): Long {
        val name = "hdsky-$versionName-${artifact.abi}.apk"
        val target = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
        // Removes any earlier file of the same version and ABI so the new download starts from a
        // fresh target.
        target.delete()
        val request = DownloadManager.Request(Uri.parse(artifact.url))
            .setTitle("HDSky $versionName")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationUri(Uri.fromFile(target))
        val id = manager.enqueue(request)
        // The id is persisted so that savedDownloadId can find the running download after the
        // process restarts.
        preferences.edit().putLong(KEY_DOWNLOAD_ID, id).apply()
        return id
    }

    fun cancel(id: Long) {
        // A negative id means there is no download to remove, but the saved id is still cleared.
        if (id >= 0L) manager.remove(id)
        clearSavedDownload()
    }

    /**
     * -1 marks "no saved download", the same value that cancel and query treat as absent.
     */
    fun savedDownloadId(): Long = preferences.getLong(KEY_DOWNLOAD_ID, -1L)

    fun clearSavedDownload() {
        preferences.edit().remove(KEY_DOWNLOAD_ID).apply()
    }

    @SuppressLint("Range")
    fun query(id: Long): Status? {
        // Returns null for a negative id or an id the DownloadManager no longer knows.
        if (id < 0L) return null
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return null
            // A column that is missing reads as 0 instead of throwing, so status and reason fall
            // back to 0.
            fun long(column: String) = cursor.getColumnIndex(column).takeIf { it >= 0 }?.let(cursor::getLong) ?: 0L
            val local = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI).takeIf { it >= 0 }
                ?.let(cursor::getString)
            return Status(
                status = long(DownloadManager.COLUMN_STATUS).toInt(),
                file = local?.let { Uri.parse(it).path }?.let(::File),
                totalBytes = long(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                downloadedBytes = long(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                reason = long(DownloadManager.COLUMN_REASON).toInt(),
            )
        }
    }

    private companion object {
        const val KEY_DOWNLOAD_ID = "download_id"
    }
}

/** Checks the downloaded APK against the signed manifest and the trusted signing certificate. */
class ApkVerifier(private val app: Application) {
    fun verify(file: File, manifest: UpdateManifest, artifact: UpdateArtifact) {
        // Checks run from cheapest to costliest: file size, then the full hash, then parsing the
        // package. Each failed require throws IllegalArgumentException with its message.
        require(file.isFile && file.length() == artifact.size) { "更新文件大小不匹配" }
        require(sha256(file) == artifact.sha256.uppercase(Locale.ROOT)) { "更新文件 SHA-256 不匹配" }
        @Suppress("DEPRECATION")
        val info = app.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: throw IllegalStateException("无法读取更新包信息")
        require(info.packageName == manifest.packageName) { "更新包名不匹配" }
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        require(code == manifest.versionCode) { "更新包版本不匹配" }
        require(artifact.abi in Build.SUPPORTED_ABIS) { "更新包架构不匹配" }
        val signers = info.signingInfo?.apkContentsSigners.orEmpty()
        // Every signer must match UpdateTrust.APK_CERT_SHA256, and an APK with no signers is
        // rejected.
        require(signers.isNotEmpty() && signers.all { digest(it.toByteArray()) == UpdateTrust.APK_CERT_SHA256 }) {
            "更新包签名证书不受信任"
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks, so the APK is never held in memory whole.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                md.update(buffer, 0, read)
            }
        }
        // Uppercase hex with two digits per byte (0x0a gives "0A"), which matches the uppercased
        // manifest value.
        return md.digest().joinToString("") { "%02X".format(it) }
    }

    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
}

/** Installs through a PackageInstaller session; the session's result comes back as a broadcast. */
class UpdateInstaller(private val app: Application) {
    fun canInstallPackages(): Boolean = app.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() {
        // NEW_TASK is needed because the activity is started from the Application context rather
        // than from an activity.
        app.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun install(file: File) {
        // The receiver is registered before the commit so that the result broadcast has a
        // listener.
        registerResultReceiver(app)
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(UpdateTrust.PACKAGE_NAME)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                file.inputStream().use { input ->
                    session.openWrite("update.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
            } catch (e: Exception) {
                // A failed write abandons the session so it does not stay open, then the error is
                // rethrown to the caller.
                session.abandon()
                throw e
            }
            // The session id serves as request code, so each session gets its own PendingIntent.
            // FLAG_MUTABLE lets the installer add the status extras to the intent.
            val callback = PendingIntent.getBroadcast(
                app,
                sessionId,
                Intent(ACTION_INSTALL_RESULT).setPackage(app.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(callback.intentSender)
        }
    }

    private companion object {
        const val ACTION_INSTALL_RESULT = "de.brasatra.hdsky.action.UPDATE_INSTALL_RESULT"
        @Volatile var registered = false

        fun registerResultReceiver(app: Application) {
            // The flag keeps the receiver to one registration per process, however many installs
            // run.
            if (registered) return
            registered = true
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without a status counts as a failure and is reported.
                    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            @Suppress("DEPRECATION")
                            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                            // The installer asks for user confirmation, so its confirm screen is
                            // launched from this non-activity context.
                            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        PackageInstaller.STATUS_SUCCESS -> Unit
                        else -> UpdateInstallEvents.report(
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                ?.takeIf(String::isNotBlank) ?: "安装未完成",
                        )
                    }
                }
            }
            ContextCompat.registerReceiver(
                app,
                receiver,
                IntentFilter(ACTION_INSTALL_RESULT),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }
}
