/*
 * Describes a claim or vote request. json serialises all five fields, while body builds the
 * request payload, mapping ids to round and button keys for claims or to life, session and option
 * keys for votes.
 */
package de.brasatra.hdsky.model

import org.json.JSONObject

data class SecretaryOperation(
    val kind: String,
    val activityId: String,
    val sessionId: String,
    val choiceId: String,
    val requestKey: String,
) {
    fun json(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("activityId", activityId)
        .put("sessionId", sessionId)
        .put("choiceId", choiceId)
        .put("requestKey", requestKey)

    /**
     * require throws IllegalArgumentException for any other kind or blank ids; sessionId is
     * checked only for votes.
     */
    fun body(): JSONObject {
        require(kind == "claim" || kind == "vote")
        require(activityId.isNotBlank() && choiceId.isNotBlank() && requestKey.isNotBlank())
        return JSONObject().put("requestKey", requestKey).apply {
            if (kind == "claim") put("roundId", activityId).put("buttonId", choiceId)
            else {
                require(sessionId.isNotBlank())
                put("lifeId", activityId).put("sessionId", sessionId).put("optionId", choiceId)
            }
        }
    }
}
