/*
 * Builds a JSON diagnostic report from a throwable, keeping only class names, stack frames, a
 * fixed area title and a typed error code.
 */
package de.brasatra.hdsky.diagnostics

import androidx.media3.common.PlaybackException
import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.PortalApiException
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

fun diagnosticReport(area: String, error: Throwable, fatal: Boolean, now: Long): JSONObject? {
    // Cancellation gives null, so callers must expect no report.
    if (error is CancellationException) return null
    // Follows cause links from the error, keeping at most six throwables.
    val chain = generateSequence(error) { it.cause }.take(6).toList()
    // Any other area becomes "app"; passing "sync" gives the title APK/app.
    val catalogArea = area.takeIf { it in setOf("crash", "portal", "emby", "playback", "directory") } ?: "app"
    // A PortalApiException with statusCode 404 gives "http/404"; unlisted types give uncaught or
    // handled, depending on fatal.
    val code = when (error) {
        is PlaybackException -> "media3/${error.errorCode}"
        is PortalApiException -> "http/${error.statusCode}"
        is EmbyApiException -> "emby/${error.statusCode}"
        else -> if (fatal) "uncaught" else "handled"
    }
    return JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("time", now)
        .put("platform", "android-app")
        .put("fatal", fatal)
        .put("kind", if (fatal) "crash" else if (catalogArea == "playback") "playback" else "error")
        // Never place exception messages in the title; only the fixed area name goes there.
        .put("title", "APK/$catalogArea")
        .put("code", code)
        // Class-name chain and stack frames only; exception messages never enter the report.
        .put("types", chain.joinToString(" > ") { it::class.java.name }.take(1_000))
        .put(
            "frames",
            chain.flatMap { error ->
                error.stackTrace.take(14).map { "${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }
            }.joinToString("\n").take(8_000),
        )
}
