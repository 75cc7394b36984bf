package de.brasatra.hdsky.chat

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.loginCode
import de.brasatra.hdsky.ui.ChatMediaRepository
import de.brasatra.hdsky.ui.ChatTimelineStore
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.ui.PortalForegroundStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf

/**
 * The portal stand-in, one per test class loader (the app's process-wide stores keep the URL they
 * were built with), and the signed-in account of the current test.
 */
object ChatLotteryPortal {
    val stub: PortalStub by lazy { PortalStub(echo = false).start().also { System.setProperty("hdsky.portal.url", it.url) } }

    /** Signs [uid] in through the app's login calls (its session cookie is kept for every PortalApi of this test). */
    fun signIn(uid: Long): Context {
        // Other tests of the same run may have pointed the app at their own stand-in.
        System.setProperty("hdsky.portal.url", stub.url)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val api = PortalApi(context)
        runBlocking {
            api.authStart(uid.toString())
            api.authVerify(uid.toString(), stub.loginCode(uid)!!)
        }
        // These process-wide caches keep the Application of the test that filled them; every test has a new one.
        listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", ChatMediaRepository::class.java to "shared")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // The process-wide lottery store keeps the client and preferences of the test that set it up.
        if (runCatching { LotteryStore.api }.isSuccess) {
            LotteryStore.api = PortalApi(context)
            LotteryStore.prefs = context.getSharedPreferences("chat_lottery", Context.MODE_PRIVATE)
            // Work of an earlier test may wait on a main looper that has since been reset.
            listOf(LotteryStore.commandJob, LotteryStore.detailJob, LotteryStore.actionJob, LotteryStore.createJob).forEach { it?.cancel() }
        }
        ChatTimelineStore.clear()
        PortalForegroundStore.setActive("test", true)
        return context
    }
}

/** Runs the main looper (advancing its clock) until [condition] holds. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Waits, advancing the main looper's clock, until [condition] holds; on a timeout prints what the screen shows. */
fun ComposeTestRule.awaitScreen(condition: () -> Boolean) = try {
    waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
} catch (timeout: Throwable) {
    println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    throw timeout
}
