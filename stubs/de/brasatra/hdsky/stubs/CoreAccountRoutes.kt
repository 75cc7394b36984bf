/*
 * Avatar select and upload follow one rule under the avatar state's lock. A requestId seen before
 * is answered without change; otherwise the expected revision must equal the current one, which
 * then rises by one, and an upload stores its bytes under the new revision. A TV challenge serves
 * inspect and confirm only until it expires or is confirmed once. A Telegram status poll opens a
 * session and sets the cookie only the first time it sees a confirmed challenge; later polls
 * report the challenge as used.
 */
package de.brasatra.hdsky.stubs

// Stand-in endpoints of the portal's account side (the portal backend can't be had): the unified avatar (state,
// preset library, select, PNG upload with revision check, image files), TV login approval (inspect / confirm of a
// challenge the TV side opened), the client diagnostics upload and the Telegram login (start / status; the Telegram
// side's confirm or reject is CoreTelegramRoutes.confirm / reject). In memory on PortalStub's accounts, answered as
// PortalAvatarApi, PortalTvLogin, ClientDiagnostics and PortalApi send and read them. Installed automatically.

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object CoreAccountRoutes : PortalRoutes {
    /** The unified avatar of one account; every account starts on the first preset at revision 1. */
    class AvatarState(var revision: Long = 1, var source: String = "system", var avatarId: String = "preset-1") {
        val requests = ConcurrentHashMap<String, Long>()
    }

    /** A TV's login request: the QR challenge and the code the TV shows; [confirmedBy] is set once approved. */
    class TvLoginRequest(val challenge: String, val code: String, val expiresAtMs: Long) {
        @Volatile var confirmedBy: PortalAccount? = null
    }

    private val PRESETS = listOf("preset-1" to Color(0x2A9D8F), "preset-2" to Color(0xE9C46A), "preset-3" to Color(0xE76F51))
    private const val CHALLENGE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun avatar(account: PortalAccount): AvatarState = account.state("avatar") { AvatarState() }

    /** Uploaded PNGs by "<accountId>/<revision>". */
    private fun files(stub: PortalStub) = stub.state("avatar.files") { ConcurrentHashMap<String, ByteArray>() }

    fun tvRequests(stub: PortalStub) = stub.state("tv.requests") { ConcurrentHashMap<String, TvLoginRequest>() }

    /** What the TV side does: opens a login request; the QR code carries hdsky://tv-login/v1/<challenge>. */
    fun openTvLogin(stub: PortalStub, validMs: Long = 300_000L): TvLoginRequest {
        val random = java.security.SecureRandom()
        val challenge = (1..43).map { CHALLENGE_CHARS[random.nextInt(CHALLENGE_CHARS.length)] }.joinToString("")
        return TvLoginRequest(challenge, stub.digits(6), System.currentTimeMillis() + validMs)
            .also { tvRequests(stub)[challenge] = it }
    }

    /** Diagnostic reports the portal accepted, per owner UID. */
    fun diagnostics(stub: PortalStub) = stub.state("diagnostics") { CopyOnWriteArrayList<JSONObject>() }

    private fun png(color: Color, size: Int = 96): ByteArray {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, size, size); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun avatarUrl(account: PortalAccount, state: AvatarState): String =
        if (state.source == "system") "/api/portal/avatar/file/system/${state.avatarId}.png"
        else "/api/portal/avatar/file/${account.id}/${state.revision}.png"

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/avatar/state") { call ->
            val account = call.requireAccount()
            val state = avatar(account)
            call.ok {
                put(
                    "avatar",
                    JSONObject().put("accountId", account.id).put("revision", state.revision)
                        .put("url", avatarUrl(account, state)).put("source", state.source).put("avatarId", state.avatarId),
                )
            }
        }

        stub.route("GET", "/api/portal/avatar/library") { call ->
            call.requireAccount()
            call.ok {
                put("avatars", JSONArray(PRESETS.map { (id, _) -> JSONObject().put("id", id).put("url", "/api/portal/avatar/file/system/$id.png") }))
            }
        }

        stub.route("POST", "/api/portal/avatar/select") { call ->
            val account = call.requireAccount()
            val id = call.body.optString("avatarId")
            if (PRESETS.none { it.first == id }) throw PortalFail(400, "头像不存在", "unknown_avatar")
            if (call.body.optLong("ownerAccountId") != account.id) throw PortalFail(403, "账号不匹配", "account_mismatch")
            val state = avatar(account)
            synchronized(state) {
                val requestId = call.body.optString("requestId")
                if (state.requests[requestId] == null) {
                    if (call.body.optLong("expectedRevision") != state.revision) {
                        throw PortalFail(409, "头像已在其他设备修改", "revision_conflict")
                    }
                    state.revision += 1
                    state.source = "system"
                    state.avatarId = id
                    state.requests[requestId] = state.revision
                }
            }
            call.ok()
        }

        stub.route("POST", "/api/portal/avatar") { call ->
            val account = call.requireAccount()
            if (call.header("X-Avatar-Account")?.toLongOrNull() != account.id) throw PortalFail(403, "账号不匹配", "account_mismatch")
            val image = runCatching { ImageIO.read(call.rawBody.inputStream()) }.getOrNull()
                ?: throw PortalFail(400, "头像图片无效", "invalid_image")
            if (image.width != image.height) throw PortalFail(400, "头像必须是正方形", "invalid_image")
            val state = avatar(account)
            synchronized(state) {
                val requestId = call.header("Idempotency-Key").orEmpty()
                if (state.requests[requestId] == null) {
                    if (call.header("X-Avatar-Revision")?.toLongOrNull() != state.revision) {
                        throw PortalFail(409, "头像已在其他设备修改", "revision_conflict")
                    }
                    state.revision += 1
                    state.source = "upload"
                    state.avatarId = ""
                    files(stub)["${account.id}/${state.revision}"] = call.rawBody
                    state.requests[requestId] = state.revision
                }
            }
            call.ok()
        }

        stub.route("GET", "/api/portal/avatar/file/*") { call ->
            call.requireAccount()
            val name = call.rest.removeSuffix(".png")
            val bytes = if (name.startsWith("system/")) {
                PRESETS.firstOrNull { it.first == name.removePrefix("system/") }?.let { png(it.second) }
            } else {
                files(stub)[name]
            } ?: throw PortalFail(404, "头像不存在", "not_found")
            PortalReply(200, bytes, "image/png")
        }

        stub.route("POST", "/api/portal/auth/tv/inspect") { call ->
            call.requireAccount()
            val request = tvRequests(stub)[call.body.optString("challenge")]
                ?.takeIf { it.expiresAtMs > System.currentTimeMillis() && it.confirmedBy == null }
                ?: throw PortalFail(404, "电视登录请求已过期，请在电视上刷新二维码", "tv_login_expired")
            call.ok { put("code", request.code).put("expiresAtMs", request.expiresAtMs) }
        }

        stub.route("POST", "/api/portal/auth/tv/confirm") { call ->
            val account = call.requireAccount()
            val request = tvRequests(stub)[call.body.optString("challenge")]
                ?.takeIf { it.expiresAtMs > System.currentTimeMillis() && it.confirmedBy == null }
                ?: throw PortalFail(404, "电视登录请求已过期，请在电视上刷新二维码", "tv_login_expired")
            if (call.body.optString("code") != request.code) throw PortalFail(400, "验证码不匹配", "tv_code_mismatch")
            request.confirmedBy = account
            stub.log("TV login ${request.challenge.take(6)}… confirmed for account ${account.id}")
            call.ok { put("status", "confirmed") }
        }

        stub.route("POST", "/api/portal/client/diagnostics") { call ->
            val account = call.requireAccount()
            if (call.body.optLong("ownerUid") != account.hdskyUid) throw PortalFail(403, "报告所属账号不匹配", "owner_mismatch")
            val reports = call.body.optJSONArray("reports") ?: JSONArray()
            val accepted = (0 until reports.length()).mapNotNull { reports.optJSONObject(it) }
                .filter { it.optString("platform") == "android-app" && it.optString("id").isNotBlank() }
                .take(2)
            accepted.forEach { diagnostics(stub) += JSONObject(it.toString()).put("ownerUid", account.hdskyUid) }
            call.ok { put("acceptedIds", JSONArray(accepted.map { it.optString("id") })) }
        }
    }
}

object CoreTelegramRoutes : PortalRoutes {
    class Challenge(val id: String, val expiresAtMs: Long) {
        /** pending, confirmed, rejected; [account] is set on confirm. */
        @Volatile var status: String = "pending"
        @Volatile var account: PortalAccount? = null
        @Volatile var delivered = false
    }

    fun challenges(stub: PortalStub) = stub.state("tg.challenges") { ConcurrentHashMap<String, Challenge>() }

    /** What the Telegram bot does when the user taps "confirm" for the HDSky user [uid]. */
    fun confirm(stub: PortalStub, challenge: String, uid: Long) {
        val found = challenges(stub)[challenge] ?: error("no such challenge")
        found.account = stub.accountForUid(uid)
        found.status = "confirmed"
    }

    fun reject(stub: PortalStub, challenge: String) {
        (challenges(stub)[challenge] ?: error("no such challenge")).status = "rejected"
    }

    override fun install(stub: PortalStub) {
        stub.route("POST", "/api/portal/auth/tg/start") { call ->
            val challenge = Challenge(stub.token(16), System.currentTimeMillis() + 300_000L)
            challenges(stub)[challenge.id] = challenge
            stub.log("telegram login challenge ${challenge.id}")
            call.ok {
                put("challenge", challenge.id)
                put("deepLink", "tg://resolve?domain=HDSkyBot&start=login_${challenge.id}")
                put("expiresIn", 300)
            }
        }

        stub.route("GET", "/api/portal/auth/tg/status") { call ->
            val challenge = challenges(stub)[call.query["challenge"].orEmpty()]
                ?: throw PortalFail(404, "登录请求不存在", "unknown_challenge")
            when {
                challenge.expiresAtMs < System.currentTimeMillis() -> call.ok { put("status", "expired").put("error", "Telegram 登录请求已过期，请重新发起") }
                challenge.status == "rejected" -> call.ok { put("status", "rejected").put("error", "Telegram 登录已被拒绝") }
                challenge.status == "confirmed" && !challenge.delivered -> {
                    challenge.delivered = true
                    val session = stub.openSession(challenge.account!!)
                    call.ok { put("status", "confirmed").put("csrfToken", session.csrfToken).put("profile", stub.profileJson(session.account)) }
                        .header("Set-Cookie", stub.sessionCookie(session))
                }
                challenge.status == "confirmed" -> call.ok { put("status", "expired").put("error", "登录请求已使用") }
                else -> call.ok { put("status", "pending") }
            }
        }
    }
}
