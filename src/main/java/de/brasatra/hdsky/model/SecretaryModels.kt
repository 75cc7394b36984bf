/*
 * Turns server JSON into the Secretary model objects: a snapshot with optional drop and life
 * sections, an archive, and a pending operation. It also decides whether a revision may replace
 * the current one and whether a pending request has settled. Optional fields fall back to empty
 * strings, empty lists, zero or false through secretaryText, objects and choices. Only the keys
 * read with get* are required, and a missing one throws JSONException.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

// Display names for the life attribute keys.
val secretaryAttributeNames: Map<String, String> = mapOf(
    "ambition" to "\u62b1\u8d1f",
    "career" to "\u4e8b\u4e1a",
    "courage" to "\u52c7\u6c14",
    "curiosity" to "\u597d\u5947\u5fc3",
    "family" to "\u5bb6\u5ead",
    "happiness" to "\u5e78\u798f",
    "health" to "\u5065\u5eb7",
    "intelligence" to "\u667a\u6167",
    "kindness" to "\u5584\u826f",
    "luck" to "\u8fd0\u6c14",
    "maturity" to "\u6210\u719f",
    "pressure" to "\u538b\u529b",
    "relationship" to "\u611f\u60c5",
    "reputation" to "\u58f0\u671b",
    "resilience" to "\u97e7\u6027",
    "risk" to "\u98ce\u9669",
    "stability" to "\u7a33\u5b9a",
    "wealth" to "\u8d22\u5bcc",
)

/**
 * isNull is true both for an absent key and for an explicit JSON null, so either case yields an
 * empty string.
 */
fun JSONObject.secretaryText(key: String): String = if (isNull(key)) "" else optString(key, "")

/**
 * A null array gives an empty list, and entries that are not JSON objects are dropped rather than
 * failing the parse.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    array?.let { source -> (0 until source.length()).mapNotNull(source::optJSONObject) }.orEmpty()

/**
 * Used for both drop buttons and life options; claimed defaults to false when absent.
 */
private fun choices(root: JSONObject, key: String): List<SecretaryChoice> =
    objects(root.optJSONArray(key)).map {
        SecretaryChoice(it.secretaryText("id"), it.secretaryText("label"), it.optBoolean("claimed"))
    }

/**
 * serverTimeMs and revision are required, while cici and life stay null when their objects are
 * absent.
 */
fun parseSecretarySnapshot(root: JSONObject): SecretarySnapshot {
    val serverTimeMs = root.getLong("serverTimeMs")
    val revision = root.getLong("revision")
    // roundId is required once the drop object exists; myResults reads each entry with optString.
    val cici = root.optJSONObject("cici")?.let { item ->
        SecretaryDrop(
            roundId = item.getString("roundId"),
            title = item.secretaryText("title"),
            status = item.secretaryText("status"),
            expiresAtMs = item.optLong("expiresAtMs"),
            totalCount = item.optInt("totalCount"),
            remainingCount = item.optInt("remainingCount"),
            myClaimCount = item.optInt("myClaimCount"),
            claimLimit = item.optInt("claimLimit"),
            canClaim = item.optBoolean("canClaim"),
            disabledReason = item.secretaryText("disabledReason"),
            buttons = choices(item, "buttons"),
            myResults = item.optJSONArray("myResults")?.let { results ->
                (0 until results.length()).map(results::optString)
            }.orEmpty(),
        )
    }
    // Every key under attributes becomes text. A blank myVote or result becomes null, so an empty
    // string and a missing key both mean none.
    val life = root.optJSONObject("life")?.let { item ->
        SecretaryLife(
            lifeId = item.getString("lifeId"),
            sessionId = item.secretaryText("sessionId"),
            historyRevision = item.secretaryText("historyRevision"),
            status = item.secretaryText("status"),
            age = item.secretaryText("age"),
            stage = item.secretaryText("stage"),
            attributes = item.optJSONObject("attributes")?.let { values ->
                values.keys().asSequence().associateWith(values::secretaryText)
            }.orEmpty(),
            title = item.secretaryText("title"),
            body = item.secretaryText("body"),
            options = choices(item, "options"),
            expiresAtMs = item.optLong("expiresAtMs"),
            myVote = item.secretaryText("myVote").ifBlank { null },
            canVote = item.optBoolean("canVote"),
            disabledReason = item.secretaryText("disabledReason"),
            rewardRiskText = item.secretaryText("rewardRiskText"),
            result = item.secretaryText("result").ifBlank { null },
            previousSettlement = item.optJSONObject("previousSettlement")?.let { settlement ->
                SecretaryChapter(
                    settlement.secretaryText("sessionId"),
                    settlement.secretaryText("title"),
                    settlement.secretaryText("body"),
                )
            },
        )
    }
    return SecretarySnapshot(serverTimeMs, revision, cici, life)
}

/**
 * Unlike the snapshot, the revision here is read as a string; lifeId and each chapter id are
 * required.
 */
fun parseSecretaryArchive(root: JSONObject): SecretaryArchive = SecretaryArchive(
    lifeId = root.getString("lifeId"),
    revision = root.getString("revision"),
    totalCount = root.optInt("totalCount"),
    summary = root.secretaryText("summary"),
    phases = objects(root.optJSONArray("phases")).map {
        SecretaryPhase(it.secretaryText("title"), it.secretaryText("body"))
    },
    chapters = objects(root.optJSONArray("chapters")).map {
        SecretaryChapter(it.getString("id"), it.secretaryText("title"), it.secretaryText("body"))
    },
)

/**
 * All fields except sessionId are required, since claim operations carry no session.
 */
fun parseSecretaryOperation(root: JSONObject): SecretaryOperation = SecretaryOperation(
    root.getString("kind"), root.getString("activityId"), root.secretaryText("sessionId"),
    root.getString("choiceId"), root.getString("requestKey"),
)

/**
 * A null current counts as -1, so any non-negative revision is accepted; with current 5, next 5
 * passes and next 4 is rejected.
 */
fun acceptSecretaryRevision(current: Long?, next: Long): Boolean =
    next >= (current ?: -1L)

/**
 * Code "done" resolves; code "processing" with status 200 does not; a null code with status 429
 * resolves; status 500 does not.
 */
fun secretaryPendingIsResolved(code: String? = null, httpStatus: Int? = null): Boolean = when {
    code != null && code.isNotBlank() && code != "processing" -> true
    httpStatus in listOf(400, 403, 404, 405, 429) -> true
    else -> false
}
