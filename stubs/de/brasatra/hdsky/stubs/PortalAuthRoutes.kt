package de.brasatra.hdsky.stubs

// Portal stand-in: session and HDSky UID login (auth/start sends a 6-digit "site message" code, which the stand-in
// writes to its log and keeps for tests; auth/verify checks it and opens a session), logout, and the wallet's
// profile reload (GET /api/portal/wallet).

import java.util.concurrent.ConcurrentHashMap

/** A login code the stand-in "sent" by site message. */
class PortalLoginCode(val code: String, val expiresAtMs: Long)

private fun PortalStub.loginCodes() = state("auth.codes") { ConcurrentHashMap<Long, PortalLoginCode>() }

/** The code last sent to [uid] (what the user would read in the HDSky site message). */
fun PortalStub.loginCode(uid: Long): String? = loginCodes()[uid]?.code

object PortalAuthRoutes : PortalRoutes {
    private const val CODE_SECONDS = 300

    override fun install(stub: PortalStub) {
        stub.csrfExempt += listOf("/api/portal/auth/start", "/api/portal/auth/verify")

        stub.route("GET", "/api/portal/session") { call ->
            val session = call.session ?: throw PortalFail(401, "未登录", "unauthorized")
            call.ok { put("csrfToken", session.csrfToken).put("profile", stub.profileJson(session.account)) }
        }

        stub.route("GET", "/api/portal/wallet") { call ->
            call.ok { put("profile", stub.profileJson(call.requireAccount())) }
        }

        stub.route("POST", "/api/portal/auth/start") { call ->
            val uid = call.body.optString("hdskyUid").trim().toLongOrNull()?.takeIf { it > 0 }
                ?: throw PortalFail(400, "HDSky UID 无效", "invalid_uid")
            val account = stub.accountForUid(uid)
            val code = PortalLoginCode(stub.digits(6), System.currentTimeMillis() + CODE_SECONDS * 1000L)
            stub.loginCodes()[uid] = code
            stub.log("site message to UID $uid (${account.nickname}): login code ${code.code}")
            call.ok { put("displayName", account.nickname).put("expiresIn", CODE_SECONDS) }
        }

        stub.route("POST", "/api/portal/auth/verify") { call ->
            val uid = call.body.optString("hdskyUid").trim().toLongOrNull() ?: 0L
            val sent = stub.loginCodes()[uid]
            if (sent == null || sent.expiresAtMs < System.currentTimeMillis() || sent.code != call.body.optString("code").trim()) {
                throw PortalFail(400, "验证码错误或已过期", "invalid_code")
            }
            stub.loginCodes().remove(uid)
            val session = stub.openSession(stub.accountForUid(uid))
            call.ok { put("csrfToken", session.csrfToken).put("profile", stub.profileJson(session.account)) }
                .header("Set-Cookie", stub.sessionCookie(session))
        }

        stub.route("POST", "/api/portal/auth/logout") { call ->
            call.session?.let { stub.closeSession(it.token) }
            call.ok().header("Set-Cookie", stub.sessionCookie(null))
        }
    }
}
