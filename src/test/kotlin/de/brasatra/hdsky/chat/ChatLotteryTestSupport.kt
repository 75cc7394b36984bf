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
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.robolectric.Shadows.shadowOf

/**
 * The portal stand-in, one per test class loader (the app's process-wide stores keep the URL they
 * were built with), and the signed-in account of the current test.
 */
object ChatLotteryPortal {
    val stub: PortalStub by lazy { PortalStub(echo = false).start().also { System.setProperty("hdsky.portal.url", it.url) } }

    /** Signs [uid] in through the app's login calls and hands the session cookie to the process-wide clients. */
    fun signIn(uid: Long): Context {
        val url = stub.url.toHttpUrl()
        // Other tests of the same run may have pointed the app at their own stand-in.
        System.setProperty("hdsky.portal.url", stub.url)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val api = PortalApi(context)
        runBlocking {
            api.authStart(uid.toString())
            api.authVerify(uid.toString(), stub.loginCode(uid)!!)
        }
        val cookies = api.client.cookieJar.loadForRequest(url)
        ChatMediaRepository.get(context).api.client.cookieJar.saveFromResponse(url, cookies)
        // The process-wide lottery store keeps the client and preferences of the test that set it up.
        if (runCatching { LotteryStore.api }.isSuccess) {
            LotteryStore.api = PortalApi(context)
            LotteryStore.prefs = context.getSharedPreferences("chat_lottery", Context.MODE_PRIVATE)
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
