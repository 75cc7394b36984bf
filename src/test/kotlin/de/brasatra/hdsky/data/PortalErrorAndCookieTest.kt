/*
 * Covers the portal helpers that pick an error text or code from a JSON response, and
 * PortalCookieJar's storage of the session cookie across jar instances. Robolectric supplies a
 * real Context and its SharedPreferences.
 */
package de.brasatra.hdsky.data

import androidx.test.core.app.ApplicationProvider
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalErrorAndCookieTest {
    @Test
    fun errorMessageFollowsPrecedenceAndFallsBackToStatus() {
        val root = JSONObject("""{"message":"m","result":{"error":"e","text":" null "}}""")
        // The nested result.error wins over the top-level message, and the text of " null " is not
        // used.
        assertEquals("e", portalErrorMessage(root, 500))
        // An error of "NULL" counts as no message, so the text built from status 502 is used.
        assertEquals("服务器请求失败 (502)", portalErrorMessage(JSONObject("""{"error":"NULL"}"""), 502))
        val limit = JSONObject("""{"code":" ","result":{"code":"daily_limit_reached"}}""")
        // A blank top-level code is skipped in favour of the nested one.
        assertEquals("daily_limit_reached", portalErrorCode(limit))
        // The known code maps to the app's own text, whatever the status.
        assertEquals("今日兑换额度已用完，请在北京时间明日 0 点后再试。", portalErrorMessage(limit, 429))
    }

    @Test
    fun persistentSessionCookieOutlivesTheJarAndAnExpiredOneDeletesIt() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val url = "https://portal.test/api/portal/session".toHttpUrl()
        fun session(expiresAt: Long) = Cookie.Builder().name("hdsky_portal_session").value("v$expiresAt")
            .hostOnlyDomain("portal.test").path("/").secure().expiresAt(expiresAt).build()
        val later = System.currentTimeMillis() + 3_600_000
        PortalCookieJar(context).saveFromResponse(url, listOf(session(later)))
        // A new jar reads the cookie that the first jar persisted.
        val restored = PortalCookieJar(context)
        assertEquals(listOf("v$later"), restored.loadForRequest(url).map { it.value })
        assertEquals("v$later", restored.portalSessionValue(url))
        // Over plain http the secure session cookie is not returned.
        assertNull(restored.portalSessionValue("http://portal.test/".toHttpUrl()))
        // An expiry of 1 ms after the epoch is already past. Saving it deletes the stored cookie,
        // as a fresh jar then confirms.
        restored.saveFromResponse(url, listOf(session(1L)))
        assertEquals(emptyList<Cookie>(), PortalCookieJar(context).loadForRequest(url))
    }

    @Test
    fun sessionCookieWithoutExpiryIsSentWithTheNextRequest() {
        val jar = PortalCookieJar(ApplicationProvider.getApplicationContext())
        val url = "https://portal.test/api/portal/session".toHttpUrl()
        // A cookie with no expiry is still sent by the same jar on the next request.
        jar.saveFromResponse(url, listOf(Cookie.Builder().name("sid").value("s1").hostOnlyDomain("portal.test").path("/").build()))
        assertEquals(listOf("s1"), jar.loadForRequest(url).map { it.value })
    }
}
