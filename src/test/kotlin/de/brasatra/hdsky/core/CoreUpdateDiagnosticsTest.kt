/*
 * Checks the update flow and the diagnostics pipeline under Robolectric, with the portal rule
 * signing in user 3001 before each test. The update test points UpdateViewModel at a local
 * UpdateServerStub through a system property and polls the model's state. The manifest test gives
 * UpdateManifestVerifier variants of one valid payload and compares the refusal messages. The
 * diagnostics tests drive the ClientDiagnostics object and a DiagnosticOutbox on disk, and count
 * the report files left behind. awaitTrue is the shared wait: it runs queued main-looper work
 * between checks, so results posted to the main thread can arrive.
 */
package de.brasatra.hdsky.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.diagnostics.DiagnosticOutbox
import de.brasatra.hdsky.stubs.CoreAccountRoutes
import de.brasatra.hdsky.stubs.UpdateServerStub
import de.brasatra.hdsky.update.StartupUpdatePolicy
import de.brasatra.hdsky.update.UpdateManifestVerifier
import de.brasatra.hdsky.update.UpdatePhase
import de.brasatra.hdsky.update.UpdateUiState
import de.brasatra.hdsky.update.UpdateViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreUpdateDiagnosticsTest {
    @get:Rule
    val portal = CorePortalRule(uid = 3001)

    @get:Rule
    val temp = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Checks the condition first, so one that is already true returns at once; otherwise it idles
     * the main looper and sleeps 10 ms per round, and check fails after timeoutMs of wall-clock
     * time (10 s by default).
     */
    private fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun startupCheckIsSilentAndManualCheckShowsUntrustedManifest() {
        UpdateServerStub().start().use { updates ->
            System.setProperty("hdsky.updates.url", updates.url)
            val model = UpdateViewModel(app)
            model.checkAutomatically()
            // Both parts are needed. The request proves the automatic check reached the server,
            // and the phase back at IDLE with no dialog shows its failure stayed silent.
            awaitTrue { updates.requests.isNotEmpty() && model.state.value.phase == UpdatePhase.IDLE }
            assertFalse(model.state.value.dialogVisible)
            // Once per start: a second automatic check waits for the app to go to the background.
            model.checkAutomatically()
            model.checkManually()
            // The manual check moves to CHECKING synchronously, before the looper is idled, so
            // this assert sees it right away.
            assertEquals(UpdatePhase.CHECKING, model.state.value.phase)
            awaitTrue { model.state.value.phase == UpdatePhase.ERROR }
            assertEquals("更新清单签名验证失败", model.state.value.message)
            assertTrue(model.state.value.dialogVisible)
            // One request from the startup check and one from the manual check; the repeated
            // automatic check sent none.
            assertEquals(2, updates.requests.size)
        }
    }

    /**
     * Builds a payload the verifier accepts: versionCode 120, minimum supported 110, and two
     * artifacts with distinct ABIs, one URL on port 8443 and one upper-case hash. build then
     * changes a single field, so each refusal case differs from a valid manifest in one place
     * only.
     */
    private fun payload(build: JSONObject.() -> Unit = {}): JSONObject = JSONObject()
        .put("schemaVersion", 1).put("packageName", "de.brasatra.hdsky").put("versionCode", 120)
        .put("versionName", "0.8.0").put("minSdk", 26).put("minimumSupportedVersionCode", 110)
        .put(
            "artifacts",
            JSONArray()
                .put(JSONObject().put("abi", "arm64-v8a").put("url", "https://updates.example/releases/android/stable/a.apk").put("size", 10).put("sha256", "ab".repeat(32)))
                .put(JSONObject().put("abi", "x86_64").put("url", "https://updates.example:8443/releases/android/stable/b.apk").put("size", 10).put("sha256", "CD".repeat(32))),
        ).apply(build)

    /**
     * Returns the message of whatever parsePayload throws, or null when the payload parses.
     */
    private fun refusal(payload: JSONObject): String? =
        runCatching { UpdateManifestVerifier().parsePayload(payload) }.exceptionOrNull()?.message

    @Test
    fun manifestVersionAbiAndTrustRulesAndStartupPolicy() {
        val manifest = UpdateManifestVerifier().parsePayload(payload())
        // Both listed ABIs have an artifact, and the expected answer is x86_64, the first in the
        // list. An ABI with no artifact, as on the next line, gives null.
        assertEquals("x86_64", manifest.artifactFor(listOf("x86_64", "arm64-v8a"))?.abi)
        assertEquals(null, manifest.artifactFor(listOf("armeabi-v7a")))
        // Minimum supported 110 is above this build (105): the update is required.
        assertTrue(UpdateUiState(phase = UpdatePhase.AVAILABLE, manifest = manifest).required)
        // With the minimum lowered to 105, equal to this build, the update is optional: required
        // holds only while the minimum is above the build.
        assertFalse(UpdateUiState(manifest = manifest.copy(minimumSupportedVersionCode = 105)).required)

        assertEquals("更新包名不匹配", refusal(payload { put("packageName", "other.app") }))
        // 121 is above the manifest's own versionCode of 120, so the minimum is refused.
        assertEquals("最低支持版本无效", refusal(payload { put("minimumSupportedVersionCode", 121) }))
        assertEquals("更新系统要求无效", refusal(payload { put("minSdk", 19) }))
        assertEquals("更新文件架构无效", refusal(payload { getJSONArray("artifacts").getJSONObject(0).put("abi", "mips") }))
        assertEquals("更新文件架构重复", refusal(payload { getJSONArray("artifacts").getJSONObject(1).put("abi", "arm64-v8a") }))
        assertEquals("更新下载地址不受信任", refusal(payload { getJSONArray("artifacts").getJSONObject(0).put("url", "https://evil.example/releases/android/stable/a.apk") }))
        // Keeping the host and changing only the port from 8443 to 444 is expected to give a
        // different refusal from the wrong host on the line above.
        assertEquals("更新下载路径不受信任", refusal(payload { getJSONArray("artifacts").getJSONObject(1).put("url", "https://updates.example:444/releases/android/stable/b.apk") }))
        // The stub's signed envelope is expected to fail verification with the same message the
        // manual check showed in the first test.
        assertEquals("更新清单签名验证失败", runCatching { UpdateServerStub().start().use { UpdateManifestVerifier().verify(it.envelope().toString()) } }.exceptionOrNull()?.message)

        val policy = StartupUpdatePolicy()
        assertTrue(policy.shouldCheck(UpdatePhase.IDLE))
        assertFalse(policy.shouldCheck(UpdatePhase.IDLE))
        policy.onBackground()
        assertFalse(policy.shouldCheck(UpdatePhase.DOWNLOADING))
        // The false answer during DOWNLOADING does not use up what onBackground allowed, because
        // the ERROR call right after it still gets true.
        assertTrue(policy.shouldCheck(UpdatePhase.ERROR))
    }

    @Test
    fun diagnosticsUploadOnlyWhenNotPlayingForBoundOwnerAndSwitchClears() {
        // Sets the object's private app field back to null by reflection, so install takes this
        // test's Application. The object lives for the whole JVM, not for one test.
        ClientDiagnostics::class.java.getDeclaredField("app").apply { isAccessible = true }.set(ClientDiagnostics, null)
        ClientDiagnostics.install(app)
        ClientDiagnostics.setEnabled(true)
        ClientDiagnostics.playbackActive(true)
        ClientDiagnostics.bind(3001)
        val outbox = File(app.filesDir, "apk-diagnostic-outbox")
        // Counts only queued report files. seen.json is kept apart in the same directory.
        fun reports() = outbox.listFiles().orEmpty().count { it.name != "seen.json" && it.name.endsWith(".json") }
        ClientDiagnostics.record("portal", IllegalStateException("first"))
        // The report file appears asynchronously after record, so the test waits for it.
        awaitTrue { reports() == 1 }
        runBlocking { ClientDiagnostics.flush() }
        // While playback is active, flush uploads nothing, and the report stays queued.
        assertTrue(CoreAccountRoutes.diagnostics(portal.stub).isEmpty())

        ClientDiagnostics.playbackActive(false)
        runBlocking { ClientDiagnostics.flush() }
        val uploaded = CoreAccountRoutes.diagnostics(portal.stub).single()
        assertEquals("APK/portal", uploaded.getString("title"))
        assertEquals(3001L, uploaded.getLong("ownerUid"))
        // A successful upload deletes the report file from the outbox.
        assertEquals(0, reports())

        ClientDiagnostics.record("playback", IllegalArgumentException("second"))
        awaitTrue { reports() == 1 }
        // Two playback sessions: each quality report is kept.
        repeat(2) { ClientDiagnostics.playbackQuality(JSONObject().put("playDurationMs", 5_000L * (it + 1)), 3001) }
        // One error report plus two quality reports (5,000 ms and 10,000 ms) gives 3.
        awaitTrue { reports() == 3 }
        ClientDiagnostics.setEnabled(false)
        // Disabling clears the outbox synchronously, so this is asserted without waiting.
        assertEquals(0, reports())
    }

    @Test
    fun outboxKeepsFortyDedupesFifteenMinutesAndExpiresAfterSevenDays() {
        val outbox = DiagnosticOutbox(temp.root)
        fun report(n: Int, time: Long) = JSONObject().put("id", java.util.UUID.randomUUID().toString())
            .put("title", "APK/app").put("code", "handled").put("types", "T$n").put("frames", "").put("time", time)
        // A fixed clock value, so the dedupe and expiry windows are measured from a known point.
        val now = 1_000_000_000_000L
        // 45 reports with distinct types, each counted as a different report: only 40 files are
        // kept.
        repeat(45) { outbox.enqueue(report(it, now), 7, now) }
        assertEquals(40, temp.root.listFiles()!!.count { it.name != "seen.json" })
        outbox.clear()

        outbox.enqueue(report(1, now), 7, now)
        // The same report 60 s later is treated as a duplicate. pending stays at one.
        outbox.enqueue(report(1, now), 7, now + 60_000)
        assertEquals(1, outbox.pending(7, now).size)
        // 900,000 ms is exactly 15 minutes later, so this copy is stored again.
        outbox.enqueue(report(1, now), 7, now + 900_000)
        // Timestamped eight days before now, past the seven-day limit.
        outbox.enqueue(report(2, now - 8L * 24 * 3600 * 1000), 7, now)
        outbox.enqueue(report(3, now), 8, now)
        // At most two per upload, only the owner's, the week-old one dropped.
        assertEquals(2, outbox.pending(7, now).size)
        assertTrue(outbox.pending(0, now).isEmpty())
        // Three files remain: the two type-1 copies and owner 8's report. The expired report is
        // removed from disk, not only left out of pending.
        assertEquals(3, temp.root.listFiles()!!.count { it.name != "seen.json" })
    }
}
