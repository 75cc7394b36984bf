/*
 * Turns a snapshot of external Emby accounts, their sessions and layout preferences into an
 * encrypted Base64 string, and turns such a string back into a snapshot. seal encodes the snapshot
 * as JSON and encrypts it with AES-GCM under a fresh 12-byte nonce. open decrypts the string and
 * hands the JSON to decode, which checks every field. Both directions bind the user id as
 * authenticated data, so a blob sealed for one uid fails to open under another. open and decode
 * report any failure as VaultFormatError.
 */
package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.model.EmbySession
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets.UTF_8
import org.json.JSONArray
import org.json.JSONObject

/** Versioned AES-GCM vault for external Emby accounts, their sessions and layout preferences. */
object EmbyVaultV1 {
    /**
     * Cap on the Base64 text length, enforced after sealing and before decoding in open.
     */
    const val MAX_CIPHERTEXT = 64_000
    private val random = SecureRandom()
    private val uuidPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /**
     * Only the 8-4-4-4-12 hex shape passes, returned upper-cased so ids that differ only in letter
     * case become one key.
     */
    fun canonicalId(id: String): String = id.takeIf(uuidPattern::matches)?.uppercase(Locale.ROOT)
        ?: throw VaultFormatError()

    fun newId(): String = canonicalId(UUID.randomUUID().toString())
    fun newKey(): String = base64(ByteArray(32).also(random::nextBytes))
    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    /**
     * Surrounding whitespace is trimmed, then the strict Base64 must decode to exactly 32 bytes,
     * the only key size cipher accepts.
     */
    fun decodeKey(text: String): ByteArray = text.trim().decodeBase64().takeIf { it.size == 32 }
        ?: throw VaultFormatError()

    fun seal(uid: Long, key: ByteArray, snapshot: EmbyVaultSnapshot): String {
        // A new random nonce per seal, since GCM must not reuse a nonce under the same key.
        val nonce = ByteArray(12).also(random::nextBytes)
        return sealBytes(uid, key, encode(snapshot).toString().toByteArray(UTF_8), nonce)
    }

    internal fun sealBytes(uid: Long, key: ByteArray, plaintext: ByteArray, nonce: ByteArray): String {
        val encrypted = cipher(Cipher.ENCRYPT_MODE, uid, key, nonce).doFinal(plaintext)
        // The layout is the 12-byte nonce followed by the GCM ciphertext and its 16-byte tag, all
        // Base64-encoded.
        return base64(nonce + encrypted).also { require(it.length <= MAX_CIPHERTEXT) { throw VaultFormatError() } }
    }

    fun open(uid: Long, key: ByteArray, ciphertext: String): EmbyVaultSnapshot {
        return try {
            require(ciphertext.length <= MAX_CIPHERTEXT) { throw VaultFormatError() }
            // 28 bytes is the 12-byte nonce plus the 16-byte tag, the size of an empty plaintext.
            val raw = ciphertext.decodeBase64(); require(raw.size >= 28)
            val plain = cipher(Cipher.DECRYPT_MODE, uid, key, raw.copyOfRange(0, 12))
                .doFinal(raw, 12, raw.size - 12)
            // The decoder from newDecoder throws on malformed UTF-8 instead of substituting
            // characters.
            decode(JSONObject(UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString()))
        } catch (e: Exception) {
            throw VaultFormatError()
        }
    }

    private fun cipher(mode: Int, uid: Long, key: ByteArray, nonce: ByteArray): Cipher {
        // Rejects a uid of zero or below and any wrong key or nonce length before the cipher is
        // set up.
        require(uid > 0 && key.size == 32 && nonce.size == 12)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD("HDSky-Mac-Emby-v1/$uid".toByteArray(UTF_8))
        }
    }

    /** Decodes strict Base64: the input must round-trip to the identical encoding. */
    private fun String.decodeBase64(): ByteArray = try {
        // The round trip gives each byte sequence exactly one accepted text form; any other
        // spelling is refused.
        Base64.getDecoder().decode(this).also { require(base64(it) == this) { throw VaultFormatError() } }
    } catch (e: IllegalArgumentException) {
        throw VaultFormatError()
    }

    fun encode(snapshot: EmbyVaultSnapshot): JSONObject {
        val accounts = JSONArray(); val sessions = JSONArray()
        snapshot.accounts.forEach { account ->
            accounts.put(JSONObject().put("id", account.id).put("serverID", account.serverId)
                .put("userID", account.userId).put("address", account.address).put("label", account.label))
            // getValue throws if an account has no session, so sealing needs a session for every
            // account.
            val session = snapshot.sessions.getValue(account.id)
            // Sessions are written as an id followed by its session object, two entries per
            // account.
            sessions.put(account.id).put(JSONObject().put("serverURL", session.serverUrl)
                .put("accessToken", session.accessToken).put("userID", session.userId)
                .put("userName", session.userName).put("deviceID", session.deviceId))
        }
        return JSONObject().put("schema", 1).put("sessions", sessions).put("preferences", JSONObject()
            .put("accounts", accounts).put("builtInLabel", snapshot.builtInLabel)
            .put("order", JSONArray(snapshot.order)).put("hidden", JSONArray(snapshot.hidden.toList())))
    }

    fun decode(root: JSONObject): EmbyVaultSnapshot = try {
        require(root.opt("schema") == 1)
        val p = root.getJSONObject("preferences"); val accountArray = p.getJSONArray("accounts")
        val sessionArray = root.getJSONArray("sessions")
        // At most 30 accounts; for example, 3 accounts need exactly 6 session entries.
        require(accountArray.length() <= 30 && sessionArray.length() == accountArray.length() * 2)
        val accounts = (0 until accountArray.length()).map { index ->
            val item = accountArray.getJSONObject(index)
            ExternalEmbyAccount(canonicalId(item.getString("id")), item.requiredString("serverID"),
                item.requiredString("userID"), item.requiredString("address"), item.getString("label"))
        }
        // Stored addresses must already be in normalized form.
        require(accounts.all { normalizeExternalEmbyAddress(it.address) == it.address })
        require(accounts.associateBy { it.id }.size == accounts.size)
        val byId = accounts.associateBy(ExternalEmbyAccount::id)
        // Sessions are stored as flat [id, session, id, session, ...] pairs.
        val sessions = buildMap {
            for (index in 0 until sessionArray.length() step 2) {
                val id = canonicalId(sessionArray.getString(index))
                val account = byId.getValue(id)
                val item = sessionArray.getJSONObject(index + 1)
                val session = EmbySession(item.requiredString("serverURL"), item.requiredString("accessToken"),
                    item.requiredString("userID"), item.getString("userName"), item.requiredString("deviceID"))
                // A session must point at its account's address and user.
                require(session.serverUrl == account.address && session.userId == account.userId)
                // put returns non-null for a repeated id; together with the length check, this
                // gives each account exactly one session.
                require(put(id, session) == null)
            }
        }
        EmbyVaultSnapshot(accounts, sessions,
            if (p.isNull("builtInLabel")) "HDSky" else p.getString("builtInLabel"),
            p.getJSONArray("order").layoutKeys(), p.getJSONArray("hidden").layoutKeys().toSet())
    } catch (e: Exception) {
        throw VaultFormatError()
    }

    /**
     * get throws on a missing key, and the cast fails on non-string values such as numbers.
     */
    private fun JSONObject.requiredString(key: String) = (get(key) as String).also { require(it.isNotBlank()) }
    private fun JSONArray.layoutKeys() = (0 until length()).map { position ->
        val key = getString(position)
        val prefix = key.substringBefore('/')
        require('/' in key && key.substringAfter('/').isNotBlank())
        // "hdsky/x" is kept as is; any other prefix must be a UUID and is upper-cased, so
        // "ab12…/x" becomes "AB12…/x".
        if (prefix == "hdsky") key else canonicalId(prefix) + "/" + key.substringAfter('/')
    }
}
