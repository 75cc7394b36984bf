package de.brasatra.hdsky.data

import org.json.JSONObject

/**
 * The 43-character group accepts only letters, digits, underscore and hyphen, and matchEntire
 * rejects any surrounding text.
 */
private val tvLoginQr = Regex("""hdsky://tv-login/v1/([A-Za-z0-9_-]{43})""")

fun tvLoginChallenge(contents: String): String? =
    tvLoginQr.matchEntire(contents)?.groupValues?.get(1)

internal val tvLoginCode = Regex("[0-9]{6}")

class PortalTvLogin(
    private val api: PortalApi,
    private val currentAccountId: () -> Long?,
) {
    suspend fun inspect(accountId: Long, challenge: String): TvLoginDetails =
        TvLoginDetails.parse(
            post(accountId, "inspect", JSONObject().put("challenge", challenge)),
        )

    suspend fun confirm(
        accountId: Long,
        challenge: String,
        details: TvLoginDetails,
    ) {
        val response = post(
            accountId,
            "confirm",
            JSONObject()
                .put("challenge", challenge)
                .put("code", details.code),
        )
        // Any status other than "confirmed", including a missing one, throws
        // IllegalStateException.
        check(response.optString("status") == "confirmed") { "Check failed." }
    }

    private suspend fun post(
        accountId: Long,
        action: String,
        body: JSONObject,
    ): JSONObject {
        requireCurrentAccount(accountId)
        return try {
            api.postTvLogin(action, body).also {
                requireCurrentAccount(accountId)
            }
        } catch (error: PortalApiException) {
            // A stale page-security check is retried once after refreshing the session.
            if (error.statusCode == 403 &&
                error.message == "页面安全校验已失效，请刷新后重试"
            ) {
                // The refreshed session must belong to the same account, or the retry is abandoned
                // with TvLoginAccountChanged rather than posting for another user.
                requireCurrentAccount(accountId)
                val freshProfile = api.session()
                if (freshProfile.account.accountId != accountId) {
                    throw TvLoginAccountChanged()
                }
                requireCurrentAccount(accountId)
                api.postTvLogin(action, body).also {
                    requireCurrentAccount(accountId)
                }
            } else {
                throw error
            }
        }
    }

    private fun requireCurrentAccount(accountId: Long) {
        // A non-positive id is refused even when it equals currentAccountId.
        if (accountId <= 0 || currentAccountId() != accountId) {
            throw TvLoginAccountChanged()
        }
    }
}
