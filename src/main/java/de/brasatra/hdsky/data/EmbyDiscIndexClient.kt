package de.brasatra.hdsky.data

import java.security.MessageDigest
import java.time.Instant
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

fun signDiscIndexRequest(
    token: String,
    timestamp: String,
    nonce: String,
    path: String,
    body: ByteArray
): String {
    // The request MAC covers timestamp, nonce and path, each followed by a newline, then the body.
    val prefix = "$timestamp\n$nonce\n$path\n".toByteArray(Charsets.UTF_8)
    return hmacSha256(token, prefix + body)
}

fun discIndexIdentityMatches(payload: JSONObject, itemId: String, mediaSourceId: String): Boolean =
    itemId.isNotBlank() && mediaSourceId.isNotBlank() &&
        payload.optString("itemId") == itemId &&
        payload.optString("mediaSourceId") == mediaSourceId

fun verifyDiscIndexResponse(
    token: String,
    expectedNonce: String,
    timestamp: String,
    nonce: String,
    signature: String,
    body: ByteArray,
    nowEpochSeconds: Long = Instant.now().epochSecond
): Boolean {
    // The response must echo the nonce sent with the request.
    if (nonce != expectedNonce) return false
    val sentAt = timestamp.toLongOrNull() ?: return false
    // Responses more than 90 seconds away from the local clock are rejected.
    if (kotlin.math.abs(nowEpochSeconds - sentAt) > 90) return false
    // The response prefix has no path, so it differs from the request prefix.
    val prefix = "$timestamp\n$nonce\n".toByteArray(Charsets.UTF_8)
    val expected = hmacSha256(token, prefix + body)
    // MessageDigest.isEqual compares in constant time. The signature is lowercased to match the
    // lowercase hex.
    return MessageDigest.isEqual(
        expected.toByteArray(Charsets.UTF_8),
        signature.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)
    )
}

/**
 * Lowercase hex, two digits per byte: 64 characters.
 */
private fun hmacSha256(token: String, value: ByteArray): String =
    Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
        .doFinal(value)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
