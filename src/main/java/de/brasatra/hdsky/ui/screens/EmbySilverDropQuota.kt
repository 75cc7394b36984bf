package de.brasatra.hdsky.ui.screens

import android.content.Context

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId

class EmbySilverDropQuota(context: Context) {
    private val preferences = context.getSharedPreferences("emby_drop_quota", Context.MODE_PRIVATE)
    private val session = context.getSharedPreferences("hdsky_portal_session", Context.MODE_PRIVATE)

    // Quota entries are keyed by a SHA-256 hex digest of the stored session cookies.
    private fun sessionKey(): String {
        // Missing cookies hash like empty input, so all cookie-less sessions share one quota
        // entry.
        val bytes = MessageDigest.getInstance("SHA-256").digest(
            session.getString("cookies", "").orEmpty().toByteArray(Charsets.UTF_8)
        )
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * True only when the stored day equals today in Shanghai time, so the quota resets at Shanghai
     * midnight.
     */
    fun exhausted(nowMs: Long = System.currentTimeMillis()): Boolean =
        preferences.getString(sessionKey(), null) == embyDropDay(nowMs)

    fun markExhausted(nowMs: Long = System.currentTimeMillis()) {
        // One entry per session, overwritten with the latest day.
        preferences.edit().putString(sessionKey(), embyDropDay(nowMs)).apply()
    }
}

// Calendar day in Asia/Shanghai time, formatted as ISO date.
fun embyDropDay(nowMs: Long): String =
    Instant.ofEpochMilli(nowMs).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()
