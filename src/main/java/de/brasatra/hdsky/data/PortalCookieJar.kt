/*
 * Implements an OkHttp cookie jar that keeps cookies in a list guarded by its own monitor and
 * mirrors the persistent, unexpired ones into a private SharedPreferences file as a JSON array.
 * Each request reloads the stored cookies, keeps the in-memory session cookies, drops expired
 * entries and returns the ones that match the url. Each response replaces cookies with the same
 * name, domain and path, then rewrites storage. Methods ending in Locked expect the caller to hold
 * the lock on the list; portalSessionValue reads storage without taking it.
 */
package de.brasatra.hdsky.data

import android.content.Context

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

import org.json.JSONArray
import org.json.JSONObject

class PortalCookieJar(
    context: Context,
    loadOnInit: Boolean = true
) : CookieJar {
    private val preferences = context.getSharedPreferences("hdsky_portal_session", Context.MODE_PRIVATE)
    private val cookies = mutableListOf<Cookie>()

    init {
        // With loadOnInit false the list starts empty, and the first loadForRequest fills it
        // anyway.
        if (loadOnInit) synchronized(cookies) { reloadPersistedCookiesLocked() }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
        // Re-reads preferences on every request, so what another instance of this jar wrote or
        // cleared is picked up. Session cookies are never stored, so they are kept from memory.
        val sessionCookies = cookies.filter { !it.persistent }
        reloadPersistedCookiesLocked()
        cookies.addAll(sessionCookies)
        val now = System.currentTimeMillis()
        // removeAll returns true only when something was removed, so storage is rewritten only
        // then.
        if (cookies.removeAll { it.expiresAt < now }) persistLocked()
        cookies.filter { it.matches(url) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this.cookies) {
            cookies.forEach { incoming ->
                this.cookies.removeAll {
                    // Name, domain and path identify a cookie, so a newer one replaces the old one
                    // instead of being stored next to it.
                    it.name == incoming.name && it.domain == incoming.domain && it.path == incoming.path
                }
                // An incoming persistent cookie that has already expired removes the stored one
                // and is not added back. Session cookies are always added.
                if (!incoming.persistent || incoming.expiresAt >= System.currentTimeMillis()) this.cookies.add(incoming)
            }
            // Runs once per batch, even if nothing changed.
            persistLocked()
        }
    }

    // Reads the stored portal session cookie straight from preferences; only returned when it matches an HTTPS url.
    fun portalSessionValue(url: HttpUrl): String? {
        val saved = preferences.getString(COOKIES_KEY, null) ?: return null
        return runCatching {
            val array = JSONArray(saved)
            val now = System.currentTimeMillis()
            // A non-object entry makes getJSONObject throw, and getOrNull then returns null for
            // the whole lookup.
            List(array.length()) { index -> array.getJSONObject(index) }
                .filter { it.optString("name") == "hdsky_portal_session" && it.optLong("expiresAt") > now }
                .mapNotNull { item ->
                    val builder = Cookie.Builder().name("hdsky_portal_session").value(item.getString("value"))
                        .path(item.optString("path", "/"))
                    // Entries without a hostOnly flag are treated as host-only.
                    if (item.optBoolean("hostOnly", true)) builder.hostOnlyDomain(item.getString("domain"))
                    else builder.domain(item.getString("domain"))
                    if (item.optBoolean("secure")) builder.secure()
                    val cookie = builder.build()
                    // singleOrNull returns null when no entry matches or when more than one does.
                    // For example, two stored entries that both match give null, not the first
                    // value.
                    cookie.value.takeIf { cookie.matches(url) && url.isHttps }
                }
                .singleOrNull()
        }.getOrNull()
    }

    fun clear() = synchronized(cookies) {
        cookies.clear()
        preferences.edit().remove(COOKIES_KEY).apply()
    }

    // Replaces the in-memory list with the valid persisted cookies; unreadable stored data is discarded.
    private fun reloadPersistedCookiesLocked() {
        // Clearing first drops session cookies too, so loadForRequest has to restore them after
        // this call.
        cookies.clear()
        val saved = preferences.getString(COOKIES_KEY, null) ?: return
        runCatching {
            val array = JSONArray(saved)
            val now = System.currentTimeMillis()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A missing persistent flag counts as false, so such entries are skipped.
                if (!item.optBoolean("persistent", false)) continue
                val expiresAt = item.optLong("expiresAt", 0L)
                val domain = item.optString("domain", "").trim()
                val name = item.optString("name", "").trim()
                // Entries that are expired or have no name or domain are skipped here, and the
                // persistLocked call below rewrites storage without them.
                if (name.isBlank() || domain.isBlank() || expiresAt < now) continue
                val builder = Cookie.Builder()
                    .name(name)
                    .value(item.optString("value", ""))
                    .path(item.optString("path", "/").ifBlank { "/" })
                    .expiresAt(expiresAt)
                if (item.optBoolean("hostOnly", true)) builder.hostOnlyDomain(domain) else builder.domain(domain)
                if (item.optBoolean("secure", false)) builder.secure()
                if (item.optBoolean("httpOnly", false)) builder.httpOnly()
                cookies.add(builder.build())
            }
            // The lock is already held, so rewriting here is allowed and keeps storage equal to
            // the cleaned list.
            persistLocked()
        }.onFailure {
            // Any exception from parsing or from the cookie builder empties both the list and
            // storage, instead of keeping a partial set.
            cookies.clear()
            preferences.edit().remove(COOKIES_KEY).apply()
        }
    }

    private fun persistLocked() {
        val now = System.currentTimeMillis()
        val array = JSONArray()
        // Session cookies and expired cookies are never written, matching the filter used when
        // reading back.
        cookies.filter { it.persistent && it.expiresAt >= now }.forEach { cookie ->
            array.put(
                JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value)
                    .put("expiresAt", cookie.expiresAt)
                    .put("domain", cookie.domain)
                    .put("path", cookie.path)
                    .put("secure", cookie.secure)
                    .put("httpOnly", cookie.httpOnly)
                    .put("persistent", cookie.persistent)
                    .put("hostOnly", cookie.hostOnly)
            )
        }
        // An empty result removes the key instead of storing an empty array, so readers take the
        // null path.
        if (array.length() == 0) preferences.edit().remove(COOKIES_KEY).apply()
        else preferences.edit().putString(COOKIES_KEY, array.toString()).apply()
    }

    companion object { private const val COOKIES_KEY = "cookies" }
}
