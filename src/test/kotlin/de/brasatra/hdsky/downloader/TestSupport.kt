package de.brasatra.hdsky.downloader

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.stubs.PortalStub
import de.brasatra.hdsky.stubs.loginCode
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [condition] holds for the flow's value (view models post their updates there). */
internal fun <T> StateFlow<T>.await(timeoutMs: Long = 30_000, condition: (T) -> Boolean): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val current = value
        if (condition(current)) return current
        check(System.currentTimeMillis() < deadline) { "timed out; last state: $current" }
        Thread.sleep(40)
    }
}

/** Starts the portal stand-in, points the app (portal and site) at it and signs [uid] in. */
internal fun startPortal(uid: Long = 880001): PortalStub {
    val stub = PortalStub(echo = false).start()
    System.setProperty("hdsky.portal.url", stub.url)
    System.setProperty("hdsky.site.url", stub.url)
    runBlocking {
        val api = PortalApi(app, stub.url)
        api.authStart(uid.toString())
        api.authVerify(uid.toString(), stub.loginCode(uid)!!)
    }
    return stub
}
