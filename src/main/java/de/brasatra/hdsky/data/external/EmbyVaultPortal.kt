/*
 * Reads and writes an account-scoped vault backup and a legacy backup on a portal, authenticating
 * with the portal session cookie held in a cookie jar. bind checks that the session belongs to the
 * expected uid and obtains a CSRF token, returning a Bound handle that makes all vault calls. Each
 * Bound call checks before and after its request that the jar still holds the same cookie, so a
 * session change mid-call fails with 401. Every response must be JSON with ok set to true and stay
 * within size limits.
 */
package de.brasatra.hdsky.data.external

import android.content.Context
import de.brasatra.hdsky.data.PortalCookieJar
import de.brasatra.hdsky.data.ServerSettings
import de.brasatra.hdsky.data.awaitPortalResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Revisions outside 0 to this value are rejected as format errors; as it sits below 2^53, revision
 * + 1 in writeAccount cannot overflow Long.
 */
internal const val MAX_VAULT_REVISION = 9_007_199_254_740_990L

internal class EmbyVaultPortal(context: Context) {
    private val jar = PortalCookieJar(context.applicationContext, false)
    /**
     * A getter, so every request reads the current setting; changing it between calls retargets
     * later requests.
     */
    private val origin: String get() = ServerSettings.vaultPortalUrl
    /**
     * With redirects off, a 3xx response is unsuccessful and surfaces as VaultPortalError carrying
     * that status; failed connections are not retried and each call is capped at 15 seconds
     * overall.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun bind(uid: Long): Bound {
        val cookie = currentCookie() ?: throw VaultPortalError(401)
        val session = request(SESSION, cookie)
        val profileAccount = session.optJSONObject("profile")?.optJSONObject("account")
        // A missing profile or account yields null, which never equals uid, so it is treated as
        // unauthenticated.
        if (profileAccount?.optLong("hdskyUid") != uid) throw VaultPortalError(401)
        val csrf = session.optString("csrfToken").takeIf { it.isNotBlank() }
            ?: throw VaultPortalError(403)
        // Fails if the session cookie was replaced while the session request was in flight.
        assertCurrent(cookie)
        return Bound(uid, cookie, csrf)
    }

    private fun currentCookie(): String? =
        jar.portalSessionValue("$origin$BACKUP".toHttpUrl())

    private fun assertCurrent(cookie: String) {
        if (currentCookie() != cookie) throw VaultPortalError(401)
    }

    private suspend fun request(
        path: String,
        cookie: String,
        csrf: String = "",
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val text = body?.toString()
        // The size check counts UTF-8 bytes, not characters, and rejects oversized payloads with
        // 413 before anything is sent.
        if (text != null && text.toByteArray(Charsets.UTF_8).size > 66_000)
            throw VaultPortalError(413)
        val request = Request.Builder()
            .url("$origin$path")
            .header("Cookie", "hdsky_portal_session=$cookie")
            .header("Origin", origin)
            .header("Accept", "application/json")
            .header("X-HDSky-Client", "app")
            .header("X-HDSky-Platform", "android")
            .header("Cache-Control", "no-store")
            .apply {
                // Only calls with a body become POST and carry the CSRF token; all others go out
                // as GET.
                if (text != null) {
                    header("X-CSRF-Token", csrf)
                    post(text.toRequestBody(JSON))
                }
            }
            .build()
        client.newCall(request).awaitPortalResponse().use { response ->
            if (!response.isSuccessful) throw VaultPortalError(response.code)
            val source = response.body?.source() ?: throw VaultFormatError()
            // Reject response bodies larger than 1,000,000 bytes.
            if (source.request(1_000_001)) throw VaultFormatError()
            // A 2xx reply whose ok flag is false still throws, using its own success code.
            JSONObject(source.readUtf8()).also { root ->
                if (!root.optBoolean("ok")) throw VaultPortalError(response.code)
            }
        }
    }

    /**
     * A missing revision defaults to -1 and so fails the range check.
     */
    private fun revision(root: JSONObject): Long =
        root.optLong("revision", -1).takeIf { it in 0..MAX_VAULT_REVISION }
            ?: throw VaultFormatError()

    internal inner class Bound(
        private val uid: Long,
        private val cookie: String,
        private val csrf: String,
    ) {
        suspend fun readLegacy(): CloudEmbyVault {
            assertCurrent(cookie)
            val root = request(LEGACY, cookie)
            assertCurrent(cookie)
            val revision = revision(root)
            val ciphertext = if (root.isNull("ciphertext")) null else root.getString("ciphertext")
            // Revision 0 means no stored backup: revision 0 with ciphertext, or revision 3 without
            // it, is a format error.
            if ((revision == 0L) != (ciphertext == null)) throw VaultFormatError()
            return CloudEmbyVault(revision, ciphertext)
        }

        suspend fun readAccount(): CloudAccountEmbyVault {
            assertCurrent(cookie)
            val root = request(BACKUP, cookie)
            assertCurrent(cookie)
            verifyOwner(root)
            val revision = revision(root)
            val legacy = root.optLong("legacyRevision", -1).takeIf { it in 0..MAX_VAULT_REVISION }
                ?: throw VaultFormatError()
            // Evaluates as (revision > 0 and legacy != 0) or no vault key: once an account vault
            // exists the legacy revision must be 0, and the vault key must be present even when
            // null.
            if (revision > 0 && legacy != 0L || !root.has("vault")) throw VaultFormatError()
            val vault = if (root.isNull("vault")) null else EmbyVaultV1.decode(root.getJSONObject("vault"))
            if ((revision == 0L) != (vault == null)) throw VaultFormatError()
            return CloudAccountEmbyVault(revision, legacy, vault)
        }

        suspend fun writeAccount(revision: Long, legacyRevision: Long, snapshot: EmbyVaultSnapshot): Long {
            assertCurrent(cookie)
            val root = request(
                BACKUP,
                cookie,
                csrf,
                JSONObject()
                    .put("hdskyUid", uid)
                    .put("revision", revision)
                    .put("legacyRevision", legacyRevision)
                    .put("vault", EmbyVaultV1.encode(snapshot)),
            )
            assertCurrent(cookie)
            verifyOwner(root)
            // The server must report exactly one more than the revision sent, e.g. writing at 4
            // must return 5; anything else is a format error.
            return revision(root).takeIf { it == revision + 1 } ?: throw VaultFormatError()
        }

        private fun verifyOwner(root: JSONObject) {
            // A missing hdskyUid reads as 0, so it fails unless uid is 0.
            if (root.optLong("hdskyUid") != uid) throw VaultPortalError(401)
        }
    }

    private companion object {
        const val SESSION = "/api/portal/session"
        const val BACKUP = "/api/portal/external-emby-vault"
        const val LEGACY = "/api/portal/mac-emby-library-backup"
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
