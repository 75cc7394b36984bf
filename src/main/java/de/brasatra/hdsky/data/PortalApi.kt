/*
 * Wraps the portal's JSON endpoints in suspend functions that build a JSONObject body, send it
 * through one shared request pipeline and pass the reply to the model parsers. Every call ends in
 * request(), which runs on the IO dispatcher and attaches the CSRF token to non-GET calls. It
 * picks a longer-timeout client for catalog and dice paths and throws PortalApiException unless
 * the HTTP status succeeds and the body has ok=true. The token and its mutex are fetched from
 * PortalCsrfState by the current base URL on each access, and cookies live in PortalCookieJar.
 * session(), authVerify() and a confirmed telegramStatus() store a new token, while reset() and
 * logout() clear the token and cookies.
 */
package de.brasatra.hdsky.data

import android.content.Context

import de.brasatra.hdsky.model.AuthStartResult
import de.brasatra.hdsky.model.ChatSendResult
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameLeaderboardSnapshot
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.LuckySnapshot
import de.brasatra.hdsky.model.MutationResult
import de.brasatra.hdsky.model.PortalProfile
import de.brasatra.hdsky.model.TelegramChallenge
import de.brasatra.hdsky.model.TelegramStatus
import de.brasatra.hdsky.model.TransferPreview
import de.brasatra.hdsky.model.parseChat
import de.brasatra.hdsky.model.parseChatSendResult
import de.brasatra.hdsky.model.parseEmbySilverDropClaimResult
import de.brasatra.hdsky.model.parseGame
import de.brasatra.hdsky.model.parseHorse
import de.brasatra.hdsky.model.parseLeaderboards
import de.brasatra.hdsky.model.parseLucky
import de.brasatra.hdsky.model.parseProfile

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * HTTP client for the web portal.
 *
 * Calls use the portal session (cookie + CSRF token). Every method returns a
 * typed domain object or throws [PortalApiException] with the server's error
 * message.
 */
class PortalApi(
    appContext: Context,
    baseUrl: String? = null,
    private val resetOnAuthFailure: Boolean = true,
) {
    /**
     * Without a fixed address the portal setting (ServerSettings.portalUrl) is read where each request is built,
     * so a long-lived client follows it.
     */
    private val fixedBaseUrl = baseUrl
    /**
     * Evaluated on every access, so an instance built without a fixed URL picks up a changed
     * portal setting on its next request.
     */
    private val baseUrl: String get() = fixedBaseUrl ?: DEFAULT_BASE_URL

    internal val redPacketPreferences = appContext.applicationContext
        .getSharedPreferences("red_packet_create", Context.MODE_PRIVATE)
    /**
     * Equals whichever base URL is in effect, so it changes with the portal setting unless a fixed
     * URL was passed.
     */
    internal val redPacketServerKey: String get() = baseUrl

    /**
     * Built from the application context so the jar does not keep a caller's Activity alive.
     */
    private val cookieJar = PortalCookieJar(appContext.applicationContext)
    /**
     * The 35-second call timeout caps the whole exchange, including redirects and retries, even
     * when each phase stays under its own 10- or 30-second limit.
     */
    internal val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * newBuilder keeps the cookie jar and connection pool of the base client and only raises the
     * read and total limits to 90 and 95 seconds.
     */
    private val catalogClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(95, TimeUnit.SECONDS)
        .build()
    /**
     * Used for every path under the dice prefix, so dice calls get the same 90/95-second limits as
     * the catalog.
     */
    private val diceClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(95, TimeUnit.SECONDS)
        .build()

    /**
     * Resolved again on each use, so after the portal URL changes the token and mutex come from
     * the state for the new server.
     */
    private val csrfState: PortalCsrfState get() = PortalCsrfState.forServer(baseUrl)
    private val csrfRefreshMutex: Mutex get() = csrfState.mutex
    /**
     * Readable by callers, but written only here, and every write goes into the per-server state
     * rather than a field of this instance.
     */
    var csrfToken: String
        get() = csrfState.token
        private set(value) { csrfState.token = value }

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun session(): PortalProfile {
        // Holding the mutex keeps this refresh from interleaving with refreshCsrfToken. It cannot
        // deadlock on itself because a GET never enters the CSRF recovery path that takes the same
        // lock.
        csrfRefreshMutex.withLock {
            val resp = get("/api/portal/session")
            // Refresh CSRF token from the session response
            csrfToken = resp.optString("csrfToken", csrfToken)
            return parseProfile(resp)
        }
    }

    /**
     * Falls back to a default display name and a 300-second expiry when the server omits them.
     */
    suspend fun authStart(uid: String): AuthStartResult {
        val body = JSONObject().put("hdskyUid", uid)
        // Passing false means any held token is still attached, even though the user is not logged
        // in yet.
        val resp = post("/api/portal/auth/start", body, unauthenticated = false)
        return AuthStartResult(
            displayName = resp.optString("displayName", "HDSky 用户"),
            expiresIn = resp.optInt("expiresIn", 300),
        )
    }

    /**
     * Unlike session(), a reply without csrfToken overwrites the stored token with an empty string
     * instead of keeping the old one.
     */
    suspend fun authVerify(uid: String, code: String): PortalProfile {
        val body = JSONObject()
            .put("hdskyUid", uid)
            .put("code", code)
        val resp = post("/api/portal/auth/verify", body, unauthenticated = false)
        // Server returns a csrf token in the body
        csrfToken = resp.optString("csrfToken", "")
        return parseProfile(resp)
    }

    suspend fun telegramStart(): TelegramChallenge {
        val resp = post("/api/portal/auth/tg/start", JSONObject(), unauthenticated = false)
        return TelegramChallenge(
            challenge = resp.optString("challenge"),
            deepLink = resp.optString("deepLink"),
            expiresIn = resp.optInt("expiresIn", 300),
        )
    }

    /**
     * The challenge is URL-encoded into the query. A missing status counts as pending, and only a
     * confirmed status stores a token and parses a profile.
     */
    suspend fun telegramStatus(challenge: String): TelegramStatus {
        val resp = get(
            "/api/portal/auth/tg/status?challenge=${URLEncoder.encode(challenge, "UTF-8")}",
        )
        val status = resp.optString("status", "pending")
        if (status == "confirmed") {
            csrfToken = resp.optString("csrfToken", "")
        }
        return TelegramStatus(
            status = status,
            profile = if (status == "confirmed") parseProfile(resp) else null,
            error = resp.optString("error", ""),
        )
    }

    suspend fun wallet(): PortalProfile {
        return parseProfile(get("/api/portal/wallet"))
    }

    suspend fun claimEmbySilverDrop(
        request: EmbySilverDropClaimRequest,
    ): EmbySilverDropClaimResult {
        val body = JSONObject()
            .put("dropId", request.dropId)
            .put("watchSessionId", request.watchSessionId)
            .put("dropIndex", request.dropIndex)
            .put("itemId", request.itemId)
        // A reply without a result object hands the parser an empty object, so it never receives
        // null.
        return parseEmbySilverDropClaimResult(
            post("/api/portal/emby/silver-drop/claim", body).optJSONObject("result")
                ?: JSONObject(),
        )
    }

    suspend fun leaderboards(): GameLeaderboardSnapshot {
        return parseLeaderboards(get("/api/portal/leaderboards"))
    }

    suspend fun chat(
        afterId: Long = 0,
        limit: Int = 80,
        room: GameChatRoom? = null,
        waitForUpdates: Boolean = false,
    ): ChatSnapshot {
        // The round id is clamped so a negative id is sent as 0; the query fragment is empty when
        // no room is given.
        val roomQuery = room?.let {
            "&roomType=game&gameKind=${it.wireKind}&roundId=${it.roundId.coerceAtLeast(0L)}"
        }.orEmpty()
        // With waitForUpdates the server is asked to hold the reply for up to 20000 ms, which fits
        // under the base client's 30-second read and 35-second call limits.
        val waitMs = if (waitForUpdates) "20000" else "0"
        // afterId is clamped to at least 0 and limit to 1..80, so limit 200 is sent as 80 and
        // limit 0 as 1.
        return parseChat(
            get(
                "/api/portal/chat/messages?afterId=${afterId.coerceAtLeast(0)}&limit=${limit.coerceIn(1, 80)}$roomQuery&waitMs=$waitMs",
            ),
        )
    }

    suspend fun setGameChatSubscription(
        room: GameChatRoom,
        enabled: Boolean,
    ): Boolean {
        val body = JSONObject()
            .put("enabled", enabled)
            .put("roomType", "game")
            .put("gameKind", room.wireKind)
            .put("roundId", room.roundId.coerceAtLeast(0L))
        // Returns the server's subscribed flag and falls back to the requested value when the
        // reply omits it.
        return post("/api/portal/chat/subscription", body)
            .optBoolean("subscribed", enabled)
    }

    /**
     * The default key is generated fresh for every call. A caller that stores a key and passes it
     * again sends the same key on a resend.
     */
    suspend fun sendChat(
        text: String,
        replyToMessageId: Long = 0,
        room: GameChatRoom? = null,
        clientRequestKey: String = requestKey(),
    ): ChatSendResult {
        val body = JSONObject()
            .put("text", text)
            .put("requestKey", clientRequestKey)
        // Zero or a negative id means the message is not a reply, and the field is left out.
        if (replyToMessageId > 0) body.put("replyToMessageId", replyToMessageId)
        room?.let {
            body.put("roomType", "game")
                .put("gameKind", it.wireKind)
                .put("roundId", it.roundId.coerceAtLeast(0L))
        }
        return parseChatSendResult(post("/api/portal/chat/messages", body))
    }

    // ── Economy ───────────────────────────────────────────────────────────────

    suspend fun dailyCheckin(): MutationResult {
        val body = JSONObject().put("requestKey", requestKey())
        val resp = post("/api/portal/daily-checkin", body)
        // The message falls back at two levels: when the result object is missing and when it
        // lacks a message field.
        val msg = resp.optJSONObject("result")?.optString("message", "签到成功") ?: "签到成功"
        return MutationResult(profile = parseProfile(resp), message = msg)
    }

    suspend fun exchange(direction: String, amount: Long): MutationResult {
        val body = JSONObject()
            .put("direction", direction)
            .put("amount", amount)
            .put("requestKey", requestKey())
        val resp = post("/api/portal/exchanges", body)
        val msg = resp.optJSONObject("result")?.optString("text", "兑换完成") ?: "兑换完成"
        return MutationResult(profile = parseProfile(resp), message = msg)
    }

    /** Step 1 of P2P transfer: server returns the recipient and balance preview. */
    suspend fun transferPreview(uid: String, amount: Long): TransferPreview {
        val body = JSONObject()
            .put("hdskyUid", uid)
            .put("amount", amount)
        val resp = post("/api/portal/transfers/preview", body)
        // A missing preview or recipient becomes an empty object, so every field falls back.
        // recipientUid becomes the typed uid if it parses as a Long, otherwise 0; for "abc" that
        // is 0, while balanceAfter defaults to 0 and the token to "".
        val preview = resp.optJSONObject("preview") ?: JSONObject()
        val recipient = preview.optJSONObject("recipient") ?: JSONObject()
        return TransferPreview(
            recipientName = recipient.optString("displayName", "未知用户"),
            recipientUid = recipient.optLong("hdskyUid", uid.toLongOrNull() ?: 0L),
            amount = preview.optLong("amount", amount),
            balanceAfter = preview.optLong("balanceAfter", 0L),
            confirmationToken = preview.optString("confirmationToken", ""),
        )
    }

    /** Step 2: confirm and execute transfer using the previous preview's token. */
    suspend fun transfer(preview: TransferPreview): MutationResult {
        // Only the confirmation token and a fresh request key are sent. Recipient and amount come
        // from the preview step, so a blank token from a failed preview reaches the server as "".
        val body = JSONObject()
            .put("confirmationToken", preview.confirmationToken)
            .put("requestKey", requestKey())
        val resp = post("/api/portal/transfers", body)
        val result = resp.optJSONObject("result")
        // Prefers the amount the server reports and uses the previewed amount when the result or
        // its amount is missing.
        val transferredAmount = result?.optLong("amount", preview.amount) ?: preview.amount
        return MutationResult(
            profile = parseProfile(resp),
            message = "已向 ${result?.optJSONObject("recipient")?.optString("displayName", preview.recipientName) ?: preview.recipientName} 转赠 ${formatNumber(transferredAmount)} 银元",
        )
    }

    // ── Games: Card games ─────────────────────────────────────────────────────

    suspend fun game(kind: GameKind, roundId: Long = 0): GameSnapshot {
        // HORSE and DICE throw IllegalStateException through error() before any request is made.
        val path = when (kind) {
            GameKind.ZHAJINHUA -> "/api/portal/zhajinhua"
            GameKind.SHOWHAND -> "/api/portal/showhand"
            GameKind.TENHALF -> "/api/portal/tenhalf"
            GameKind.LUCKY -> "/api/portal/lucky"
            GameKind.HORSE, GameKind.DICE -> error("养马不是牌桌游戏")
        }
        // Only ZHAJINHUA and SHOWHAND with a positive round get the query. TENHALF with roundId 5,
        // or ZHAJINHUA with 0, fetches the plain path.
        val fullPath = if ((kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) && roundId > 0)
            "$path?roundId=$roundId" else path
        return parseGame(get(fullPath), kind)
    }

    suspend fun lucky(): LuckySnapshot {
        return parseLucky(get("/api/portal/lucky"))
    }

    suspend fun gameAction(
        kind: GameKind,
        action: String,
        amount: Long = 0,
        roundId: Long = 0,
    ): GameActionResult {
        // LUCKY, HORSE and DICE throw here, so callers must use spinLucky or the horse methods for
        // those.
        val resp = when (kind) {
            GameKind.ZHAJINHUA -> zhaAction(action, amount, roundId)
            GameKind.SHOWHAND -> showhandAction(action, amount, roundId)
            GameKind.TENHALF -> tenhalfAction(action, amount)
            GameKind.LUCKY -> error("幸运轮盘请使用 spinLucky")
            GameKind.HORSE, GameKind.DICE -> error("养马操作请使用 horseAction")
        }
        // The message is "" when the reply has no result or no message.
        return GameActionResult(parseGame(resp, kind), resp.optJSONObject("result")?.optString("message").orEmpty())
    }

    suspend fun setGameAutoSignup(
        kind: GameKind,
        enabled: Boolean,
        minAmount: Long,
        maxAmount: Long,
        rounds: Int,
    ): GameSnapshot {
        // Only the three card tables have an auto-signup path; any other kind throws before
        // sending. The amounts and rounds are sent unchecked.
        val path = when (kind) {
            GameKind.ZHAJINHUA -> "/api/portal/zhajinhua/auto-signup"
            GameKind.SHOWHAND -> "/api/portal/showhand/auto-signup"
            GameKind.TENHALF -> "/api/portal/tenhalf/auto-signup"
            else -> error("该游戏不支持自动报名")
        }
        val body = JSONObject()
            .put("enabled", enabled)
            .put("minAmount", minAmount)
            .put("maxAmount", maxAmount)
            .put("rounds", rounds)
        return parseGame(post(path, body), kind)
    }

    /**
     * Always posts a ZHAJINHUA emote and returns an empty message, whatever game the caller is
     * showing.
     */
    suspend fun sendGameEmote(key: String, roundId: Long) = GameActionResult(sendZhajinhuaEmote(key, roundId), "")

    suspend fun sendZhajinhuaEmote(key: String, roundId: Long): GameSnapshot {
        val body = JSONObject().put("key", key).put("roundId", roundId)
        return parseGame(post("/api/portal/zhajinhua/emote", body), GameKind.ZHAJINHUA)
    }

    suspend fun spinLucky(count: Int): Pair<LuckySnapshot, String> {
        // The key is kept locally because parseLucky receives it along with the reply.
        val reqKey = requestKey()
        val body = JSONObject().put("count", count).put("requestKey", reqKey)
        val resp = post("/api/portal/lucky/spin", body)
        // The gain defaults to 0 when the result or silverGain is missing, and formatNumber
        // renders it with grouping separators.
        val gain = resp.optJSONObject("result")?.optLong("silverGain", 0L) ?: 0L
        return parseLucky(resp, reqKey) to "完成 $count 抽，获得 ${formatNumber(gain)} 银元"
    }

    // ── Horse ─────────────────────────────────────────────────────────────────

    suspend fun horse(): HorseSnapshot {
        return parseHorse(get("/api/portal/horse"))
    }

    suspend fun horseAction(action: String, value: String = ""): HorseSnapshot {
        val body = JSONObject().put("action", action).put("requestKey", requestKey())
        // A blank value sends no extra field. For "feed" the value goes out as feedType, and for
        // every other action it goes out as name.
        if (value.isNotBlank()) {
            when (action) {
                "feed" -> body.put("feedType", value)
                else -> body.put("name", value)
            }
        }
        return parseHorse(post("/api/portal/horse/action", body))
    }

    suspend fun horseRaceAction(action: String, amount: Long = 0): HorseSnapshot {
        val body = JSONObject().put("action", action).put("requestKey", requestKey())
        // The amount is sent only when starting a race; other race actions ignore it.
        if (action == "start") body.put("amount", amount)
        return parseHorse(post("/api/portal/horse/race/action", body))
    }

    // ── Session ───────────────────────────────────────────────────────────────

    suspend fun logout() {
        // If the logout post throws, reset() here is skipped. request() may still clear the
        // session on its own failure path.
        post("/api/portal/auth/logout", JSONObject())
        reset()
    }

    /** Clear CSRF token + cookies. */
    fun reset() {
        // Clears the token in the shared per-server state, so other instances for the same server
        // read it as blank too.
        csrfToken = ""
        cookieJar.clear()
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private suspend fun zhaAction(action: String, amount: Long, roundId: Long): JSONObject {
        val path = when (action) {
            "join" -> "/api/portal/zhajinhua/join"
            "start" -> "/api/portal/zhajinhua/start"
            else -> "/api/portal/zhajinhua/action"
        }
        // start sends only the ante, join sends only the round, and every other action sends its
        // name plus the round. No request key is added, unlike the tenhalf and horse calls.
        val body = if (action == "start") JSONObject().put("ante", amount)
        else if (action == "join") JSONObject().put("roundId", roundId)
        else JSONObject().put("action", action).put("roundId", roundId)
        return post(path, body)
    }

    private suspend fun tenhalfAction(action: String, amount: Long): JSONObject {
        // A join goes to the action endpoint but also carries the amount; other actions send only
        // their name and key.
        val path = if (action == "start") "/api/portal/tenhalf/start" else "/api/portal/tenhalf/action"
        val body = JSONObject().put("requestKey", requestKey())
        if (action == "start") {
            body.put("amount", amount)
        } else {
            body.put("action", action)
            if (action == "join") body.put("amount", amount)
        }
        return post(path, body)
    }

    internal suspend fun get(path: String): JSONObject = request(path, "GET", null, false)

    /** Poll a dice bet result by its request key with a plain GET. */
    internal suspend fun getDiceBetStatus(requestKey: String): JSONObject =
        get("/api/portal/dice/bets/status?requestKey=${URLEncoder.encode(requestKey, "UTF-8")}")

    internal suspend fun post(
        path: String,
        body: JSONObject,
        unauthenticated: Boolean = false,
    ): JSONObject = request(path, "POST", body, unauthenticated)

    /**
     * CSRF recovery is off, so a stale-token 403 on a TV login call is thrown instead of
     * triggering a refresh and retry.
     */
    internal suspend fun postTvLogin(path: String, body: JSONObject): JSONObject =
        request(
            path = "/api/portal/auth/tv/$path",
            method = "POST",
            body = body,
            unauthenticated = false,
            allowCsrfRecovery = false,
        )

    /**
     * Sends an empty JSON object as the body, and being non-GET it carries the CSRF header when a
     * token is held.
     */
    internal suspend fun delete(path: String): JSONObject =
        request(path, "DELETE", JSONObject(), false)

    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject?,
        unauthenticated: Boolean,
        allowCsrfRecovery: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Captured before sending so refreshCsrfToken can tell whether another coroutine already
        // replaced the token that was rejected.
        val requestToken = csrfToken
        val json = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE)
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Accept", "application/json")
            .header("User-Agent", "HDSkyAndroid/0.3.0")
            .header("X-HDSky-Client", "app")
            .header("X-HDSky-Platform", "android")
            .header("Origin", ORIGIN)
            .method(method, json)
        // The header is omitted for GETs, for calls flagged unauthenticated and while no token is
        // held.
        if (!unauthenticated && method != "GET" && requestToken.isNotBlank()) {
            req.header("X-CSRF-Token", requestToken)
        }
        // Routes by path prefix. Catalog and dice calls get the longer timeouts, and everything
        // else uses the base client.
        val call = when {
            path.startsWith("/api/portal/emby/catalog") -> catalogClient
            path.startsWith("/api/portal/dice/") -> diceClient
            else -> client
        }.newCall(req.build())
        val statusCode: Int
        val wasSuccessful: Boolean
        val payload: JSONObject
        // The body is read in full and the response closed inside use. Text that is not JSON
        // becomes an empty object, which then fails the ok check below.
        call.awaitPortalResponse().use { resp ->
            val text = resp.body?.string().orEmpty()
            statusCode = resp.code
            wasSuccessful = resp.isSuccessful
            payload = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        }

        // Retries only a non-GET call that got 403 with the exact CSRF failure message after a
        // successful refresh. The retry runs with recovery off, so there is at most one retry.
        if (
            allowCsrfRecovery &&
            !unauthenticated &&
            method != "GET" &&
            statusCode == 403 &&
            payload.optString("error") == CSRF_FAILURE_MESSAGE &&
            refreshCsrfToken(requestToken)
        ) {
            // The retry reads the refreshed token again, because each request() captures csrfToken
            // fresh.
            return@withContext request(path, method, body, unauthenticated, allowCsrfRecovery = false)
        }
        // Fails when either the HTTP status is not 2xx or ok is not true, so a 200 reply with
        // ok=false still throws.
        if (!wasSuccessful || !payload.optBoolean("ok", false)) {
            // Wipe the session only when the reset policy accepts the server's rejection.
            if (resetOnAuthFailure && !path.startsWith("/api/portal/emby/catalog")) {
                // Catalog failures never reset the session. For other paths the status, error and
                // code decide through shouldResetPortalSession.
                val serverError = payload.optString("error")
                val serverCode = payload.optString("code")
                if (shouldResetPortalSession(statusCode, serverError, serverCode)) {
                    reset()
                }
            }
            // A 404 on any chat path gets a fixed message instead of the server's, since the body
            // then carries no usable error.
            val message = if (statusCode == 404 && path.startsWith("/api/portal/chat/")) {
                "聊天室服务接口尚未发布，请更新服务端后重试"
            } else {
                portalErrorMessage(payload, statusCode)
            }
            // retryAfterMs is clamped so a missing or negative value becomes 0.
            throw PortalApiException(
                message = message,
                statusCode = statusCode,
                code = portalErrorCode(payload),
                retryAfterMs = payload.optLong("retryAfterMs", 0L).coerceAtLeast(0L),
            )
        }
        payload
    }

    /**
     * Returns true without a fetch when the token is already non-blank and differs from the
     * rejected one, which means another caller has refreshed it. A failing session fetch throws
     * out of the original request.
     */
    private suspend fun refreshCsrfToken(failedToken: String): Boolean =
        csrfRefreshMutex.withLock {
            if (csrfToken.isNotBlank() && csrfToken != failedToken) return@withLock true
            val payload = request(
                path = "/api/portal/session",
                method = "GET",
                body = null,
                unauthenticated = false,
                allowCsrfRecovery = false,
            )
            val replacement = payload.optString("csrfToken", "").trim()
            // A blank replacement returns false, so the original 403 goes on to the normal error
            // path.
            if (replacement.isBlank()) {
                false
            } else {
                csrfToken = replacement
                true
            }
        }

    /**
     * A UUID with its dashes removed gives 32 hex characters after the prefix, a new value on each
     * call.
     */
    private fun requestKey(): String =
        "android_${UUID.randomUUID().toString().replace("-", "")}"

    /**
     * Uses the default locale's grouping, so 1234567 becomes "1,234,567" under an English locale.
     */
    private fun formatNumber(value: Long): String = String.format("%,d", value)

    companion object {
        /** The portal's address (ServerSettings.portalUrl, "https://portal.example" unless set). */
        val DEFAULT_BASE_URL: String get() = ServerSettings.portalUrl

        // Read from the portal setting on each access, not from fixedBaseUrl, so an instance with
        // a fixed URL still sends the setting's origin.
        private val ORIGIN: String get() = ServerSettings.portalUrl
        // Compared exactly with the error field of a 403 reply to recognise a stale token.
        private const val CSRF_FAILURE_MESSAGE = "页面安全校验已失效，请刷新后重试"
        // Sets the content type of every JSON body built in request().
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/** A game request's new snapshot and the server's message ("" when none). */
data class GameActionResult(val snapshot: GameSnapshot, val message: String)
