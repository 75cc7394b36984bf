/*
 * Checks that a stored Emby session still matches its server and works out what the account may
 * see. It requests the user record, the public system info and the user's views at the same time,
 * then awaits all three. A mismatched user id or a blank server id fails the check, and a disabled
 * policy throws a 403 error. The result holds a hashed server key and the ids of the root views.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

suspend fun EmbyApi.verifyHybridScope(session: EmbySession): HybridScope = coroutineScope {
    val me = async {
        hybridRaw(
            session,
            "Users/${session.userId}"
        )
    }
    val info = async {
        hybridRaw(
            session,
            "System/Info/Public"
        )
    }
    val views = async {
        hybridRaw(
            session,
            "Users/${session.userId}/Views"
        )
    }
    val self = me.await()
    val server = info.await()
    val roots = views.await()
    require(
        self.getString("Id") == session.userId &&
            server.getString("Id").isNotBlank()
    ) { "Emby身份校验失败" }
    val policy = self.optJSONObject("Policy") ?: JSONObject()
    if (policy.optBoolean("IsDisabled")) {
        throw EmbyApiException("Emby账号已停用", 403)
    }
    val hasRestrictions = listOf(
        "BlockedTags",
        "ExcludedTags",
        "BlockUnratedItems",
        "ExcludedSubFolders"
    ).any { (policy.optJSONArray(it)?.length() ?: 0) > 0 }
    // unrestricted is true only when all folders are enabled, MaxParentalRating is 0 or missing
    // (optInt defaults to 0), and all four lists are empty or absent.
    HybridScope(
        serverKey = heroHash(server.getString("Id")),
        roots = roots.getJSONArray("Items").objects().map {
            it.getString("Id")
        }.toSet(),
        unrestricted = policy.optBoolean("EnableAllFolders") &&
            policy.optInt("MaxParentalRating") == 0 &&
            !hasRestrictions
    )
}
