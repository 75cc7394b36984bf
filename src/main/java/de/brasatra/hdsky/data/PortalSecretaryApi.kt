/*
 * Wraps the portal's secretary endpoints as PortalApi extensions: reading activity snapshots,
 * reading a life archive, and submitting operations. Activity reads and submissions both pass
 * their snapshot JSON through parseSecretarySnapshot, while the archive is returned as raw JSON.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.SecretaryOperation
import de.brasatra.hdsky.model.SecretarySnapshot
import de.brasatra.hdsky.model.SecretarySubmission
import de.brasatra.hdsky.model.parseSecretarySnapshot
import de.brasatra.hdsky.model.secretaryText

import java.net.URLEncoder

import org.json.JSONObject

/**
 * With afterRevision null the bare path is requested; with 42 it appends ?afterRevision=42&wait=1.
 */
suspend fun PortalApi.secretaryActivities(afterRevision: Long? = null): SecretarySnapshot =
    parseSecretarySnapshot(
        get(
            "/api/portal/secretary/activities" + (
                afterRevision?.let { "?afterRevision=$it&wait=1" }.orEmpty()
            )
        )
    )

suspend fun PortalApi.secretaryArchive(lifeId: String): JSONObject =
    get("/api/portal/secretary/life/archive?lifeId=" + URLEncoder.encode(lifeId, "UTF-8"))

suspend fun PortalApi.secretarySubmit(operation: SecretaryOperation): SecretarySubmission {
    // Only kind "claim" goes to the claim endpoint; every other kind is posted as a vote.
    val path = if (operation.kind == "claim") {
        "/api/portal/secretary/cici/claim"
    } else {
        "/api/portal/secretary/life/vote"
    }
    val result = post(path, operation.body())
    // A missing or JSON-null amount becomes null, while a missing code or snapshot makes getString
    // or getJSONObject throw.
    return SecretarySubmission(
        code = result.getString("code"),
        message = result.secretaryText("message"),
        amount = if (result.isNull("amount")) null else result.getLong("amount"),
        snapshot = parseSecretarySnapshot(result.getJSONObject("snapshot")),
    )
}
