/*
 * Collects crash, error and playback quality reports into a file outbox keyed by owner uid, and
 * uploads them in the background to the portal diagnostics endpoint. install must run first,
 * because every preference and outbox access dereferences the stored application context. It also
 * chains a crash handler that writes the fatal report synchronously. Error and quality reports are
 * enqueued on an IO scope under recordLock. A single worker loop calls flush, which holds
 * uploadLock, skips during playback, allows one attempt per five minutes and acknowledges only the
 * ids the server accepted.
 */
package de.brasatra.hdsky.diagnostics

import android.content.Context
import android.os.Build
import android.os.Process
import de.brasatra.hdsky.data.PortalApi
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object ClientDiagnostics {
    private var app: Context? = null
    /**
     * SupervisorJob keeps one failing enqueue or worker coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploadLock = Mutex()
    // Serializes preference changes and outbox writes from the crash handler,
    // recorded errors and playback quality reports.
    internal val recordLock = Any()
    /**
     * The single upload loop; start replaces it only when it is missing or no longer active.
     */
    private var worker: Job? = null

    private fun preferences() = app!!.getSharedPreferences("apk_diagnostics", Context.MODE_PRIVATE)
    private fun outbox() = DiagnosticOutbox(File(app!!.filesDir, "apk-diagnostic-outbox"))
    // Set while playback is active; uploads are skipped meanwhile.
    @Volatile private var playing = false
    fun playbackActive(value: Boolean) { playing = value }
    // Zero is an explicit unowned state.
    fun ownerStamp(): Long = if (app != null) preferences().getLong("owner", 0L) else 0L
    fun enabled(): Boolean = app != null && preferences().getBoolean("enabled", true)

    @Synchronized
    fun install(context: Context) {
        // Repeated installs return early, so the handler is chained once and previous can never be
        // this handler itself.
        if (app != null) return
        app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { persist("crash", error, fatal = true) }
            if (previous == null) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            previous.uncaughtException(thread, error)
        }
    }

    fun setEnabled(value: Boolean) {
        synchronized(recordLock) {
            // The flag is committed synchronously while recordLock is held, so any enqueue waiting
            // on the lock rechecks enabled, sees false and skips writing into the cleared outbox.
            preferences().edit().putBoolean("enabled", value).commit()
            if (!value) {
                worker?.cancel()
                outbox().clear()
            }
        }
        if (value) start()
    }

    fun bind(uid: Long) {
        if (app == null) return
        // A uid of 0 or below is still stored as owner but starts no worker.
        if (preferences().getLong("owner", 0L) != uid) {
            preferences().edit().putLong("owner", uid).apply()
            worker?.cancel()
            worker = null
        }
        if (uid > 0L && enabled()) start()
    }

    fun record(area: String, error: Throwable) {
        if (!enabled() || error is CancellationException) return
        // The owner is captured now, so the report stays with the uid bound when the error
        // happened even if bind runs before the launched write.
        val ownerUid = preferences().getLong("owner", 0L)
        val report = report(area, error, false) ?: return
        scope.launch { synchronized(recordLock) { if (enabled()) runCatching { outbox().enqueue(report, ownerUid, System.currentTimeMillis()) } } }
    }

    /**
     * Stamps [report] as a non-fatal playback quality diagnostic and queues it
     * for [owner] in the background.
     */
    fun playbackQuality(report: JSONObject, owner: Long) {
        if (!enabled() || owner <= 0L) return
        // JSONObject.put mutates and returns the same object, so the caller's report gains these
        // fields.
        val diagnostic = report
            .put("id", UUID.randomUUID().toString())
            .put("kind", "runtime")
            .put("title", "APK/playback-quality")
            .put("code", "qoe-v1")
            .put("fatal", false)
            .put("time", System.currentTimeMillis())
            .put("appVersion", "APK/0.7.64 (105)")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(160))
        scope.launch {
            synchronized(recordLock) {
                // Rechecked inside the lock because setEnabled(false) may have cleared the outbox
                // after launch.
                if (enabled()) {
                    runCatching { outbox().enqueue(diagnostic, owner, System.currentTimeMillis()) }
                }
            }
        }
    }

    // Crash persistence is synchronous on the crashing thread, but it must use the
    // same mutation lock as observer/enqueue work.
    private fun persist(area: String, error: Throwable, fatal: Boolean) {
        synchronized(recordLock) {
            if (!enabled()) return
            val report = report(area, error, fatal) ?: return
            outbox().enqueue(report, preferences().getLong("owner", 0L), System.currentTimeMillis())
        }
    }

    private fun report(area: String, error: Throwable, fatal: Boolean): JSONObject? =
        diagnosticReport(area, error, fatal, System.currentTimeMillis())?.apply {
            put("appVersion", "APK/0.7.64 (105)").put("sdk", Build.VERSION.SDK_INT)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(160))
                .put("abi", Build.SUPPORTED_ABIS.joinToString(",").take(80))
                .put("processBits", if (Process.is64Bit()) 64 else 32)
        }

    @Synchronized
    private fun start() {
        // Together with @Synchronized, this keeps at most one loop running.
        if (worker?.isActive == true) return
        worker = scope.launch {
            var failures = 0
            while (isActive && enabled()) {
                try {
                    flush()
                    failures = 0
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // One failed upload must not stop the worker forever; every
                    // failure waits with bounded backoff.
                    failures = (failures + 1).coerceAtMost(5)
                }
                // The delay is 300,000 ms shifted by failures: 0 gives 5 minutes, 1 gives 10, 2
                // gives 20, 3 gives 40, and 4 or 5 would give 80 or 160 but are capped at one
                // hour. Success also waits five minutes.
                delay((300_000L shl failures).coerceAtMost(3_600_000L))
            }
        }
    }

    internal suspend fun flush() {
        uploadLock.withLock {
            // Uploads wait while playback is active.
            if (playing) return
            val owner = preferences().getLong("owner", 0L)
            val reports = outbox().pending(owner, System.currentTimeMillis())
            if (reports.isEmpty() || !enabled()) return
            // Upload at most once every five minutes.
            val uploadAt = System.currentTimeMillis()
            val elapsed = uploadAt - preferences().getLong("lastUpload", 0L)
            // If lastUpload was at 1,000,000 and now is 1,200,000, elapsed is 200,000 and the
            // flush is skipped. A negative elapsed after a clock change falls outside the range
            // and proceeds.
            if (elapsed in 0 until 5 * 60_000L) return
            // Only upload while the session account matches the bound owner.
            val api = PortalApi(app!!, resetOnAuthFailure = false)
            val account = api.session().account
            // Owner and enabled are reread after fetching the session, so a bind or disable in the
            // meantime stops the upload.
            if (!enabled() || owner != preferences().getLong("owner", 0L) || account.hdskyUid != owner) return
            // The attempt is recorded before the request is sent.
            preferences().edit().putLong("lastUpload", uploadAt).apply()
            val payload = JSONObject().put("ownerUid", owner)
                .put("reports", JSONArray(reports.map { JSONObject(it.toString()).apply { remove("ownerUid"); put("platform", "android-app") } }))
            val response = api.post("/api/portal/client/diagnostics", payload)
            val event = response.optJSONArray("acceptedIds")
            // Without acceptedIds nothing is acknowledged, and every pending report stays for the
            // next flush.
            if (event != null) outbox().acknowledge(owner, (0 until event.length()).map { event.optString(it) }.toSet())
        }
    }
}
