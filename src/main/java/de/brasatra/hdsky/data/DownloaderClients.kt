/*
 * Talks to qBittorrent and Transmission servers over HTTP behind one DownloaderClient interface,
 * turning each server's JSON into shared DownloadTask and DownloaderSnapshot values.
 * downloaderClientFor picks the implementation from the server kind, and both clients build their
 * OkHttpClient with downloaderHttpClient and their address with normalizeDownloaderUrl. The
 * qBittorrent client logs in lazily, keeps the SID cookie in a volatile field and, after a 403,
 * logs in again and resends the request once. The Transmission client keeps the session id header
 * in a volatile field and, after a 409 that supplies a new id, resends once. Blocking calls run on
 * Dispatchers.IO, and failures surface as DownloaderClientException or
 * QbittorrentClient.QbHttpException, while the form helpers turn tag text and KB/s limits into the
 * values both clients send.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloadTaskStatus
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderStats
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskEdit
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Per-torrent switches of the qBittorrent detail sheet. */
enum class QbTorrentOption(val label: String) {
    /**
     * The label is the text shown for the switch; setOption maps each entry to its own Web API
     * endpoint, and details reads each entry's state from the matching torrents/info flag.
     */
    AUTO_TMM("自动种子管理"),
    SEQUENTIAL_DOWNLOAD("按顺序下载"),
    FIRST_LAST_PIECE("先下载首尾文件块"),
    FORCE_START("强制继续"),
    SUPER_SEEDING("超级做种"),
}

/** Adds http:// when no scheme is given and drops trailing slashes. */
fun normalizeDownloaderUrl(raw: String): String {
    val trimmed = raw.trim().trimEnd('/')
    if (trimmed.isBlank()) return ""
    return if (trimmed.contains("://")) trimmed else "http://$trimmed"
}

/**
 * Carries a message meant for the user; both clients throw it for login, response and
 * input-validation failures.
 */
class DownloaderClientException(message: String) : Exception(message)

/** What one refresh of a server returns; the task counters of [stats] are filled in by the caller. */
data class DownloaderSnapshot(
    val version: String,
    val defaultSavePath: String,
    val stats: DownloaderStats,
    val tasks: List<DownloadTask>,
    val allTimeDownload: Long,
    val allTimeUpload: Long,
    val sessionDownload: Long,
    val sessionUpload: Long,
)

/** A torrent to add: a magnet/http link or the bytes of a .torrent file; limits in bytes/s (0 = none). */
data class DownloaderAddRequest(
    val urls: String = "",
    val torrentBytes: ByteArray? = null,
    val fileName: String = "upload.torrent",
    val savePath: String = "",
    val category: String = "",
    val tags: List<String> = emptyList(),
    val paused: Boolean = false,
    val downloadLimit: Long = 0L,
    val uploadLimit: Long = 0L,
)

/**
 * Every member is a suspend function, and both implementations do their blocking HTTP on
 * Dispatchers.IO, so they can be called from a main-thread coroutine.
 */
interface DownloaderClient {
    suspend fun snapshot(): DownloaderSnapshot
    /**
     * ids are the torrent hash strings that both task mappers store in DownloadTask.id.
     */
    suspend fun control(ids: List<String>, action: DownloaderTaskAction)
    suspend fun add(request: DownloaderAddRequest)
    suspend fun edit(tasks: List<DownloadTask>, edit: DownloaderTaskEdit)
    suspend fun delete(ids: List<String>, deleteFiles: Boolean)
}

/**
 * The when has no else branch, so it must cover every DownloaderKind, and a new kind will not
 * compile until it gets a client here.
 */
fun downloaderClientFor(server: DownloaderServer): DownloaderClient = when (server.kind) {
    DownloaderKind.QBITTORRENT -> QbittorrentClient(server)
    DownloaderKind.TRANSMISSION -> TransmissionClient(server)
}

/**
 * Each client builds its own OkHttpClient; the 35 s call timeout caps a whole request, which also
 * includes the 10 s connect and up to 30 s of reading.
 */
internal fun downloaderHttpClient(ignoreSsl: Boolean): OkHttpClient {
    val builder = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
    if (ignoreSsl) {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        builder.sslSocketFactory(context.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
    }
    return builder.build()
}

/** Splits "a, b，c" into trimmed, non-blank parts. */
fun splitDownloaderTags(text: String): List<String> =
    text.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }

/** KB/s text of a form field to bytes/s; blank is 0 (no limit), anything else not a number is null. */
fun downloaderLimitBytes(text: String): Long? {
    // Example: " 512 " gives 512 * 1024 = 524288 bytes/s and "" gives 0, while "-5" or "1.5" give
    // null, because negatives are filtered out and toLongOrNull rejects decimals.
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return 0L
    val kb = trimmed.toLongOrNull()?.takeIf { it >= 0 } ?: return null
    return kb * 1024
}

/** qBittorrent Web API v2 (paths /api/v2/..., SID cookie from auth/login). */
class QbittorrentClient(private val server: DownloaderServer) : DownloaderClient {
    /**
     * The base has no trailing slash, so every path is appended as "$base/api/v2/...".
     */
    private val base = normalizeDownloaderUrl(server.url)
    private val http = downloaderHttpClient(server.ignoreSsl)
    /**
     * Volatile because a login on one IO thread may replace the cookie that requests on other
     * threads read; null means no login has happened yet or the login returned no SID cookie.
     */
    @Volatile private var sid: String? = null

    /**
     * Adds the SID cookie when one is held and a Bearer header when an API token is configured;
     * both may go out on the same request.
     */
    private fun Request.Builder.auth(): Request.Builder = apply {
        sid?.let { header("Cookie", "SID=$it") }
        if (server.apiToken.isNotBlank()) header("Authorization", "Bearer ${server.apiToken}")
    }

    /**
     * Posts the credentials as a form, and the checks run in order: a 403 is reported as a ban
     * before any other status is checked, and only a 2xx response whose body is exactly "Ok."
     * counts as success.
     */
    private fun login() {
        val body = FormBody.Builder().add("username", server.username).add("password", server.password).build()
        http.newCall(Request.Builder().url("$base/api/v2/auth/login").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 403) throw DownloaderClientException("qBittorrent 拒绝登录：失败次数过多，IP 已被封禁")
            if (!resp.isSuccessful) throw DownloaderClientException("qBittorrent 登录失败 (${resp.code})")
            if (text.trim() != "Ok.") throw DownloaderClientException("qBittorrent 用户名或密码错误")
            // Takes the first Set-Cookie header that starts with SID= and keeps the text up to the
            // first ';', so "SID=abc; HttpOnly" gives "abc"; without such a header sid becomes
            // null.
            sid = resp.headers("Set-Cookie").firstOrNull { it.startsWith("SID=") }?.substringAfter("SID=")?.substringBefore(';')
        }
    }

    /**
     * Sends the multipart body when one is given, otherwise a form body when one is given,
     * otherwise a GET; if both bodies are passed, the multipart body wins.
     */
    private fun execute(path: String, form: Map<String, String>?, multipart: MultipartBody? = null): String {
        fun send(): Response {
            val builder = Request.Builder().url("$base/api/v2/$path").auth()
            when {
                multipart != null -> builder.post(multipart)
                form != null -> builder.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
            }
            return http.newCall(builder.build()).execute()
        }
        // Logs in up front only when a username is set; with a blank username the first request
        // goes out with no cookie.
        if (sid == null && server.username.isNotBlank()) login()
        var response = send()
        // A 403 triggers one fresh login and one resend; the first response is closed before the
        // retry so its connection is released.
        if (response.code == 403) {
            response.close()
            login()
            response = send()
        }
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // Any non-2xx result left after the retry becomes a QbHttpException with the status,
            // so control and setCategory can branch on 404 or 409; the server's body text is the
            // message when there is one.
            if (!resp.isSuccessful) {
                throw QbHttpException(resp.code, text.ifBlank { "qBittorrent 请求失败 (${resp.code})" })
            }
            return text
        }
    }

    /**
     * Unlike DownloaderClientException, it keeps the HTTP status that those retry branches test.
     */
    class QbHttpException(val status: Int, message: String) : Exception(message)

    /**
     * Both wrappers move the blocking execute onto Dispatchers.IO; get sends no body, and post
     * always sends a form.
     */
    private suspend fun get(path: String): String = withContext(Dispatchers.IO) { execute(path, null) }
    private suspend fun post(path: String, form: Map<String, String>): String = withContext(Dispatchers.IO) { execute(path, form) }

    /**
     * Makes three requests one after another; rid=0 asks sync/maindata for a full update rather
     * than an incremental one, so each call returns every torrent.
     */
    override suspend fun snapshot(): DownloaderSnapshot {
        val version = get("app/version").trim()
        val defaultSavePath = get("app/defaultSavePath").trim()
        val main = JSONObject(get("sync/maindata?rid=0"))
        // Missing sections become empty objects, so a server with no data gives zero speeds and no
        // tasks instead of an exception; free space falls back to -1 when it is absent.
        val state = main.optJSONObject("server_state") ?: JSONObject()
        val torrents = main.optJSONObject("torrents") ?: JSONObject()
        // The torrents object is keyed by info hash, and each key becomes the task id that
        // control, edit and delete later send back.
        val tasks = torrents.keys().asSequence().map { hash -> qbTask(hash, torrents.getJSONObject(hash)) }.toList()
        return DownloaderSnapshot(
            version = version,
            defaultSavePath = defaultSavePath,
            stats = DownloaderStats(
                uploadSpeed = state.optLong("up_info_speed"),
                downloadSpeed = state.optLong("dl_info_speed"),
                uploadLimit = state.optLong("up_rate_limit"),
                downloadLimit = state.optLong("dl_rate_limit"),
                freeSpace = state.optLong("free_space_on_disk", -1L),
            ),
            tasks = tasks,
            allTimeDownload = state.optLong("alltime_dl"),
            allTimeUpload = state.optLong("alltime_ul"),
            sessionDownload = state.optLong("dl_info_data"),
            sessionUpload = state.optLong("up_info_data"),
        )
    }

    override suspend fun control(ids: List<String>, action: DownloaderTaskAction) {
        // qBittorrent takes several hashes joined by '|', so ["a", "b"] is sent as "a|b".
        val hashes = mapOf("hashes" to ids.joinToString("|"))
        // Each action pairs the older endpoint with its newer name, or with null where there is no
        // newer name.
        val (path, newer) = when (action) {
            DownloaderTaskAction.START -> "torrents/resume" to "torrents/start"
            DownloaderTaskAction.PAUSE -> "torrents/pause" to "torrents/stop"
            DownloaderTaskAction.REANNOUNCE -> "torrents/reannounce" to null
            DownloaderTaskAction.RECHECK -> "torrents/recheck" to null
        }
        // Tries the older path first and falls back only on a 404 when a newer path exists; errors
        // from reannounce and recheck, and every other status, propagate unchanged.
        try {
            post(path, hashes)
        } catch (e: QbHttpException) {
            // qBittorrent 5 renamed pause/resume to stop/start.
            if (e.status != 404 || newer == null) throw e
            post(newer, hashes)
        }
    }

    override suspend fun add(request: DownloaderAddRequest) {
        // Everything is sent as multipart because a .torrent file may be attached; a link and a
        // file can go together in one request, and blank optional fields are left out.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            if (request.urls.isNotBlank()) addFormDataPart("urls", request.urls.trim())
            request.torrentBytes?.let {
                addFormDataPart("torrents", request.fileName, it.toRequestBody("application/x-bittorrent".toMediaType()))
            }
            if (request.savePath.isNotBlank()) addFormDataPart("savepath", request.savePath)
            if (request.category.isNotBlank()) addFormDataPart("category", request.category)
            if (request.tags.isNotEmpty()) addFormDataPart("tags", request.tags.joinToString(","))
            // The paused flag is sent under both field names, matching the pause/stop rename that
            // control handles.
            addFormDataPart("paused", request.paused.toString())
            addFormDataPart("stopped", request.paused.toString())
            // Limits are already in bytes/s here; 0 means no limit and is not sent at all.
            if (request.downloadLimit > 0) addFormDataPart("dlLimit", request.downloadLimit.toString())
            if (request.uploadLimit > 0) addFormDataPart("upLimit", request.uploadLimit.toString())
        }.build()
        // Calls execute directly because post can only send a form body, not a multipart one.
        val text = withContext(Dispatchers.IO) { execute("torrents/add", null, body) }
        // A successful HTTP status can still carry "Fails." in the body, and that case is turned
        // into an error here.
        if (text.trim() == "Fails.") throw DownloaderClientException("qBittorrent 未能添加种子")
    }

    override suspend fun edit(tasks: List<DownloadTask>, edit: DownloaderTaskEdit) {
        val hashes = tasks.joinToString("|") { it.id }
        when (edit.kind) {
            DownloaderTaskEditKind.PATH -> post("torrents/setLocation", mapOf("hashes" to hashes, "location" to edit.value))
            DownloaderTaskEditKind.CATEGORY -> setCategory(hashes, edit.value)
            DownloaderTaskEditKind.TAGS -> {
                // An empty tag list removes every tag, so the tasks end up with exactly the new ones.
                post("torrents/removeTags", mapOf("hashes" to hashes, "tags" to ""))
                // Tags are split on ASCII or full-width commas; blank text leaves the tasks with
                // no tags after the removal above.
                val tags = splitDownloaderTags(edit.value)
                if (tags.isNotEmpty()) post("torrents/addTags", mapOf("hashes" to hashes, "tags" to tags.joinToString(",")))
            }
            DownloaderTaskEditKind.LIMIT -> {
                // Both fields are parsed before anything is posted, so an invalid upload value
                // also leaves the download limit unchanged; a blank field sends 0, meaning no
                // limit.
                val download = downloaderLimitBytes(edit.value) ?: throw DownloaderClientException("下载限速必须是数字")
                val upload = downloaderLimitBytes(edit.secondaryValue) ?: throw DownloaderClientException("上传限速必须是数字")
                post("torrents/setDownloadLimit", mapOf("hashes" to hashes, "limit" to download.toString()))
                post("torrents/setUploadLimit", mapOf("hashes" to hashes, "limit" to upload.toString()))
            }
        }
    }

    /**
     * The retry runs only once: a second failure, or a failure of createCategory, propagates to
     * the caller, and the new category is created with an empty save path.
     */
    private suspend fun setCategory(hashes: String, category: String) {
        try {
            post("torrents/setCategory", mapOf("hashes" to hashes, "category" to category))
        } catch (e: QbHttpException) {
            // An unknown category is refused with 409; create it and try again.
            if (e.status != 409) throw e
            post("torrents/createCategory", mapOf("category" to category, "savePath" to ""))
            post("torrents/setCategory", mapOf("hashes" to hashes, "category" to category))
        }
    }

    override suspend fun delete(ids: List<String>, deleteFiles: Boolean) {
        // deleteFiles is sent as "true" or "false"; with true the downloaded data is removed as
        // well.
        post("torrents/delete", mapOf("hashes" to ids.joinToString("|"), "deleteFiles" to deleteFiles.toString()))
    }

    /**
     * Makes five GET requests one after another; an empty torrents/info result becomes a not-found
     * error, while failures of the other requests propagate as they are.
     */
    suspend fun details(hash: String): de.brasatra.hdsky.model.QbTorrentDetails {
        val info = JSONArray(get("torrents/info?hashes=$hash")).optJSONObject(0)
            ?: throw DownloaderClientException("种子不存在或已被删除")
        val props = JSONObject(get("torrents/properties?hash=$hash"))
        val trackers = JSONArray(get("torrents/trackers?hash=$hash"))
        val files = JSONArray(get("torrents/files?hash=$hash"))
        // Peers arrive keyed by address, and that key becomes each QbPeer's address; a missing
        // peers object gives an empty list.
        val peers = JSONObject(get("sync/torrentPeers?hash=$hash&rid=0")).optJSONObject("peers") ?: JSONObject()
        // Where both sources have a value, torrents/properties comes first, and save_path and
        // is_private fall back to the torrents/info fields; a file without an index field takes
        // its position in the array.
        return de.brasatra.hdsky.model.QbTorrentDetails(
            hash = hash,
            name = info.optString("name"),
            state = info.optString("state"),
            savePath = props.optString("save_path", info.optString("save_path")),
            category = info.optString("category"),
            tags = info.optString("tags"),
            comment = props.optString("comment"),
            createdBy = props.optString("created_by"),
            totalSize = props.optLong("total_size"),
            pieceSize = props.optLong("piece_size"),
            piecesHave = props.optInt("pieces_have"),
            piecesNum = props.optInt("pieces_num"),
            additionDate = props.optLong("addition_date"),
            completionDate = props.optLong("completion_date"),
            shareRatio = props.optDouble("share_ratio", 0.0),
            seeds = props.optInt("seeds"),
            seedsTotal = props.optInt("seeds_total"),
            peers = props.optInt("peers"),
            peersTotal = props.optInt("peers_total"),
            uploaded = props.optLong("total_uploaded"),
            downloaded = props.optLong("total_downloaded"),
            isPrivate = props.optBoolean("is_private", info.optBoolean("private")),
            magnetUri = info.optString("magnet_uri"),
            options = mapOf(
                QbTorrentOption.AUTO_TMM to info.optBoolean("auto_tmm"),
                QbTorrentOption.SEQUENTIAL_DOWNLOAD to info.optBoolean("seq_dl"),
                QbTorrentOption.FIRST_LAST_PIECE to info.optBoolean("f_l_piece_prio"),
                QbTorrentOption.FORCE_START to info.optBoolean("force_start"),
                QbTorrentOption.SUPER_SEEDING to info.optBoolean("super_seeding"),
            ),
            trackers = List(trackers.length()) { trackers.getJSONObject(it) }.map {
                // Tier defaults to -1 when absent, and the other counters default to 0.
                de.brasatra.hdsky.model.QbTracker(
                    url = it.optString("url"),
                    status = it.optInt("status"),
                    tier = it.optInt("tier", -1),
                    message = it.optString("msg"),
                    seeds = it.optInt("num_seeds"),
                    leeches = it.optInt("num_leeches"),
                    peers = it.optInt("num_peers"),
                    downloaded = it.optInt("num_downloaded"),
                )
            },
            connectedPeers = peers.keys().asSequence().map { address ->
                val peer = peers.getJSONObject(address)
                de.brasatra.hdsky.model.QbPeer(
                    address = address,
                    client = peer.optString("client"),
                    progress = peer.optDouble("progress", 0.0).toFloat(),
                    downloadSpeed = peer.optLong("dl_speed"),
                    uploadSpeed = peer.optLong("up_speed"),
                    downloaded = peer.optLong("downloaded"),
                    uploaded = peer.optLong("uploaded"),
                    flags = peer.optString("flags"),
                )
            }.toList(),
            files = List(files.length()) { files.getJSONObject(it) }.mapIndexed { position, file ->
                de.brasatra.hdsky.model.QbFile(
                    index = file.optInt("index", position),
                    name = file.optString("name"),
                    size = file.optLong("size"),
                    progress = file.optDouble("progress", 0.0).toFloat(),
                    priority = file.optInt("priority"),
                )
            },
        )
    }

    /**
     * current is the torrent's present state as read by details; only the two toggle endpoints use
     * it, and the three endpoints that take an explicit value ignore it.
     */
    suspend fun setOption(hash: String, option: QbTorrentOption, value: Boolean, current: Boolean) {
        val target = mapOf("hashes" to hash)
        when (option) {
            QbTorrentOption.AUTO_TMM -> post("torrents/setAutoManagement", target + ("enable" to value.toString()))
            QbTorrentOption.FORCE_START -> post("torrents/setForceStart", target + ("value" to value.toString()))
            QbTorrentOption.SUPER_SEEDING -> post("torrents/setSuperSeeding", target + ("value" to value.toString()))
            // These two only toggle, so they are sent only when the switch differs from the torrent.
            QbTorrentOption.SEQUENTIAL_DOWNLOAD -> if (value != current) post("torrents/toggleSequentialDownload", target)
            QbTorrentOption.FIRST_LAST_PIECE -> if (value != current) post("torrents/toggleFirstLastPiecePrio", target)
        }
    }

    /**
     * File ids are joined with '|', so [0, 2] is sent as "0|2"; the priority is sent as given.
     */
    suspend fun setFilePriority(hash: String, indexes: List<Int>, priority: Int) {
        post("torrents/filePrio", mapOf("hash" to hash, "id" to indexes.joinToString("|"), "priority" to priority.toString()))
    }

    suspend fun addTrackers(hash: String, urls: String) {
        // Takes one URL per line, drops blank lines and surrounding spaces, and joins the rest
        // with newlines, so " a ", "", " b" becomes "a" and "b" on two lines.
        val list = urls.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (list.isEmpty()) throw DownloaderClientException("请输入 Tracker 地址")
        post("torrents/addTrackers", mapOf("hash" to hash, "urls" to list.joinToString("\n")))
    }

    suspend fun editTracker(hash: String, oldUrl: String, newUrl: String) {
        // Only the new URL is trimmed; the old one is sent exactly as given.
        post("torrents/editTracker", mapOf("hash" to hash, "origUrl" to oldUrl, "newUrl" to newUrl.trim()))
    }

    suspend fun removeTracker(hash: String, url: String) {
        post("torrents/removeTrackers", mapOf("hash" to hash, "urls" to url))
    }

    suspend fun rename(hash: String, name: String) {
        post("torrents/rename", mapOf("hash" to hash, "name" to name))
    }

    /**
     * Uses the same endpoint as the PATH edit, for a single hash.
     */
    suspend fun setLocation(hash: String, path: String) {
        post("torrents/setLocation", mapOf("hashes" to hash, "location" to path))
    }

    /**
     * Shares setCategory's create-and-retry handling of a 409.
     */
    suspend fun setCategoryOf(hash: String, category: String) = setCategory(hash, category)

    companion object {
        // Maps qBittorrent state strings onto the shared statuses: stalledUP counts as seeding,
        // uploading and forcedUP count as uploading, and any other state becomes UNKNOWN while
        // qbTask keeps the raw string.
        fun status(state: String): DownloadTaskStatus = when (state) {
            "error", "missingFiles" -> DownloadTaskStatus.ERROR
            "checkingUP", "checkingDL", "checkingResumeData" -> DownloadTaskStatus.CHECKING
            "queuedUP", "queuedDL" -> DownloadTaskStatus.QUEUED
            "pausedUP", "pausedDL", "stoppedUP", "stoppedDL" -> DownloadTaskStatus.PAUSED
            "uploading", "forcedUP" -> DownloadTaskStatus.UPLOADING
            "stalledUP" -> DownloadTaskStatus.SEEDING
            "downloading", "forcedDL", "stalledDL", "metaDL", "forcedMetaDL" -> DownloadTaskStatus.DOWNLOADING
            else -> DownloadTaskStatus.UNKNOWN
        }

        // Missing numbers fall back to 0, except eta, which falls back to -1; peers reads
        // seeds/leechers, so 3 and 10 give "3/10".
        internal fun qbTask(hash: String, item: JSONObject): DownloadTask {
            val state = item.optString("state")
            return DownloadTask(
                id = hash,
                title = item.optString("name"),
                status = status(state),
                rawStatus = state,
                progress = item.optDouble("progress", 0.0).toFloat(),
                category = item.optString("category"),
                tags = item.optString("tags"),
                savePath = item.optString("save_path"),
                trackerAddress = item.optString("tracker"),
                addedAtSeconds = item.optLong("added_on"),
                totalSize = item.optLong("size"),
                completedSize = item.optLong("completed"),
                uploadedSize = item.optLong("uploaded"),
                uploadSpeed = item.optLong("upspeed"),
                downloadSpeed = item.optLong("dlspeed"),
                etaSeconds = item.optLong("eta", -1L),
                ratio = item.optDouble("ratio", 0.0).toFloat(),
                peers = "${item.optInt("num_seeds")}/${item.optInt("num_leechs")}",
            )
        }
    }
}

/** Transmission RPC (one POST endpoint, X-Transmission-Session-Id handshake, HTTP Basic auth). */
class TransmissionClient(private val server: DownloaderServer) : DownloaderClient {
    private val rpcUrl = normalizeDownloaderUrl(server.url).let { if (it.endsWith("/rpc")) it else "$it/transmission/rpc" }
    private val http = downloaderHttpClient(server.ignoreSsl)
    /**
     * Null until the first 409 answer supplies an id; volatile because calls on different IO
     * threads share it.
     */
    @Volatile private var sessionId: String? = null

    /**
     * Every RPC is one POST of a method and an arguments object; the reply's arguments object is
     * returned, or an empty object when the reply has none.
     */
    private suspend fun call(method: String, arguments: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("method", method).put("arguments", arguments).toString()
        fun send(): Response {
            val builder = Request.Builder().url(rpcUrl).post(payload.toRequestBody("application/json".toMediaType()))
            sessionId?.let { builder.header("X-Transmission-Session-Id", it) }
            // Basic auth goes with every request when a username is set; with a blank username no
            // Authorization header is sent.
            if (server.username.isNotBlank()) builder.header("Authorization", Credentials.basic(server.username, server.password))
            return http.newCall(builder.build()).execute()
        }
        var response = send()
        // A 409 carries a fresh session id, which is stored for later calls before the response is
        // closed and the same payload is sent once more; a second 409 falls through as a failed
        // request.
        if (response.code == 409) {
            sessionId = response.header("X-Transmission-Session-Id")
            response.close()
            response = send()
        }
        response.use { resp ->
            if (resp.code == 401) throw DownloaderClientException("Transmission 用户名或密码错误")
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw DownloaderClientException("Transmission 请求失败 (${resp.code})")
            // Any result other than "success" becomes an exception that carries the result text; a
            // body that is not JSON makes the JSONObject constructor throw.
            val root = JSONObject(text)
            val result = root.optString("result")
            if (result != "success") throw DownloaderClientException("Transmission: $result")
            root.optJSONObject("arguments") ?: JSONObject()
        }
    }

    /**
     * Builds an arguments object with an ids array of hash strings; callers add further keys to
     * the same object.
     */
    private fun ids(list: List<String>) = JSONObject().put("ids", JSONArray(list))

    override suspend fun snapshot(): DownloaderSnapshot {
        // Makes four RPCs in order: session settings, transfer stats, free space for the download
        // directory, then the torrent list limited to the fields that trTask reads.
        val session = call("session-get")
        val stats = call("session-stats")
        val downloadDir = session.optString("download-dir")
        // If the free-space call fails for any reason, the result is -1, the same value the
        // qBittorrent snapshot uses when free space is missing.
        val freeSpace = runCatching { call("free-space", JSONObject().put("path", downloadDir)).optLong("size-bytes", -1L) }
            .getOrDefault(-1L)
        val torrents = call("torrent-get", JSONObject().put("fields", JSONArray(TORRENT_FIELDS))).optJSONArray("torrents") ?: JSONArray()
        val cumulative = stats.optJSONObject("cumulative-stats") ?: JSONObject()
        val current = stats.optJSONObject("current-stats") ?: JSONObject()
        // Session limits are in KB/s and count only when their -enabled flag is set, so
        // speed-limit-down 100 with the flag on gives 102400 bytes/s, and with the flag off gives
        // 0.
        fun limit(key: String) = if (session.optBoolean("$key-enabled")) session.optLong(key) * 1024 else 0L
        // The version keeps only the text before the first space, and anything after it is
        // dropped.
        return DownloaderSnapshot(
            version = session.optString("version").substringBefore(' '),
            defaultSavePath = downloadDir,
            stats = DownloaderStats(
                uploadSpeed = stats.optLong("uploadSpeed"),
                downloadSpeed = stats.optLong("downloadSpeed"),
                uploadLimit = limit("speed-limit-up"),
                downloadLimit = limit("speed-limit-down"),
                freeSpace = freeSpace,
            ),
            tasks = List(torrents.length()) { trTask(torrents.getJSONObject(it)) },
            allTimeDownload = cumulative.optLong("downloadedBytes"),
            allTimeUpload = cumulative.optLong("uploadedBytes"),
            sessionDownload = current.optLong("downloadedBytes"),
            sessionUpload = current.optLong("uploadedBytes"),
        )
    }

    /**
     * RECHECK maps to torrent-verify, and PAUSE maps to torrent-stop.
     */
    override suspend fun control(ids: List<String>, action: DownloaderTaskAction) {
        val method = when (action) {
            DownloaderTaskAction.START -> "torrent-start"
            DownloaderTaskAction.PAUSE -> "torrent-stop"
            DownloaderTaskAction.REANNOUNCE -> "torrent-reannounce"
            DownloaderTaskAction.RECHECK -> "torrent-verify"
        }
        call(method, ids(ids))
    }

    override suspend fun add(request: DownloaderAddRequest) {
        // A .torrent file wins over a link: when bytes are present they are sent as metainfo,
        // Base64-encoded without line breaks, and urls is not sent.
        val args = JSONObject().put("paused", request.paused)
        val bytes = request.torrentBytes
        if (bytes != null) args.put("metainfo", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
        else args.put("filename", request.urls.trim())
        if (request.savePath.isNotBlank()) args.put("download-dir", request.savePath)
        val result = call("torrent-add", args)
        // A torrent that already exists on the server comes back as torrent-duplicate, and it
        // still gets the labels and limits set below.
        val added = result.optJSONObject("torrent-added") ?: result.optJSONObject("torrent-duplicate")
            ?: throw DownloaderClientException("Transmission 未能添加种子")
        // Transmission keeps category and tags together as labels.
        val labels = (listOf(request.category) + request.tags).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Category and tags become one label list, trimmed, with blanks dropped and duplicates
        // removed, so category "tv" with tags ["tv", "hd"] gives ["tv", "hd"].
        val set = ids(listOf(added.optString("hashString")))
        if (labels.isNotEmpty()) set.put("labels", JSONArray(labels))
        // Limits go back to KB/s by integer division, so 524288 bytes/s is sent as 512.
        if (request.downloadLimit > 0) set.put("downloadLimit", request.downloadLimit / 1024).put("downloadLimited", true)
        if (request.uploadLimit > 0) set.put("uploadLimit", request.uploadLimit / 1024).put("uploadLimited", true)
        // The object always holds ids, so a length above 1 means at least one label or limit was
        // added; otherwise no second RPC is made.
        if (set.length() > 1) call("torrent-set", set)
    }

    override suspend fun edit(tasks: List<DownloadTask>, edit: DownloaderTaskEdit) {
        val all = tasks.map { it.id }
        when (edit.kind) {
            // With move set to true, Transmission moves the existing data to the new location
            // instead of only changing the recorded path.
            DownloaderTaskEditKind.PATH -> call("torrent-set-location", ids(all).put("location", edit.value).put("move", true))
            // Reads each torrent's current labels, then writes for each torrent the new value
            // followed by those labels, with blanks dropped and duplicates removed; this makes one
            // torrent-set call per torrent.
            DownloaderTaskEditKind.CATEGORY -> {
                // The category goes first among the labels the torrent has now.
                val current = call("torrent-get", ids(all).put("fields", JSONArray(listOf("hashString", "labels"))))
                    .optJSONArray("torrents") ?: JSONArray()
                List(current.length()) { current.getJSONObject(it) }.forEach { torrent ->
                    val existing = torrent.optJSONArray("labels") ?: JSONArray()
                    val labels = (listOf(edit.value) + List(existing.length()) { existing.optString(it) }).filter { it.isNotBlank() }.distinct()
                    call("torrent-set", ids(listOf(torrent.optString("hashString"))).put("labels", JSONArray(labels)))
                }
            }
            // Replaces all labels with the tags from the text, so labels that came from a category
            // are replaced too; blank text clears every label.
            DownloaderTaskEditKind.TAGS -> call("torrent-set", ids(all).put("labels", JSONArray(splitDownloaderTags(edit.value))))
            DownloaderTaskEditKind.LIMIT -> {
                // Both fields are checked before the RPC is sent; a limit of 0 is marked as not
                // limited, and bytes/s are divided back to KB/s.
                val download = downloaderLimitBytes(edit.value) ?: throw DownloaderClientException("下载限速必须是数字")
                val upload = downloaderLimitBytes(edit.secondaryValue) ?: throw DownloaderClientException("上传限速必须是数字")
                call(
                    "torrent-set",
                    ids(all).put("downloadLimit", download / 1024).put("downloadLimited", download > 0)
                        .put("uploadLimit", upload / 1024).put("uploadLimited", upload > 0),
                )
            }
        }
    }

    override suspend fun delete(ids: List<String>, deleteFiles: Boolean) {
        // delete-local-data set to true also removes the downloaded files.
        call("torrent-remove", ids(ids).put("delete-local-data", deleteFiles))
    }

    companion object {
        /**
         * snapshot requests only these fields, and trTask reads its values from them, so any new
         * field trTask needs must also be added here.
         */
        private val TORRENT_FIELDS = listOf(
            "id", "hashString", "name", "status", "error", "errorString", "percentDone", "labels", "downloadDir",
            "trackers", "addedDate", "sizeWhenDone", "leftUntilDone", "uploadedEver", "rateDownload", "rateUpload",
            "eta", "uploadRatio", "peersSendingToUs", "peersGettingFromUs",
        )
        /**
         * Indexed by Transmission's numeric status codes 0 to 6, so rawStatus gets readable text;
         * any other code becomes "unknown".
         */
        private val STATUS_NAMES = listOf("stopped", "check-wait", "checking", "download-wait", "downloading", "seed-wait", "seeding")

        internal fun trTask(item: JSONObject): DownloadTask {
            val code = item.optInt("status")
            // Any nonzero error code marks the task as failed, whatever its status code.
            val failed = item.optInt("error") != 0
            val progress = item.optDouble("percentDone", 0.0).toFloat()
            val uploadSpeed = item.optLong("rateUpload")
            // Status 6 is split by the current upload speed: seeding at 2048 bytes/s is UPLOADING
            // and at 0 is SEEDING, which parallels qBittorrent's uploading and stalledUP.
            val status = when {
                failed -> DownloadTaskStatus.ERROR
                code == 0 -> DownloadTaskStatus.PAUSED
                code == 1 || code == 2 -> DownloadTaskStatus.CHECKING
                code == 3 || code == 5 -> DownloadTaskStatus.QUEUED
                code == 4 -> DownloadTaskStatus.DOWNLOADING
                code == 6 -> if (uploadSpeed > 0) DownloadTaskStatus.UPLOADING else DownloadTaskStatus.SEEDING
                else -> DownloadTaskStatus.UNKNOWN
            }
            val labels = item.optJSONArray("labels") ?: JSONArray()
            val size = item.optLong("sizeWhenDone")
            // Only the first tracker's announce URL is kept; with no trackers the address is an
            // empty string.
            val trackers = item.optJSONArray("trackers")
            // completedSize is sizeWhenDone minus leftUntilDone, so 1000 and 250 give 750;
            // negative ratios become 0, labels are joined with ", " into tags, and no category is
            // passed.
            return DownloadTask(
                id = item.optString("hashString"),
                title = item.optString("name"),
                status = status,
                rawStatus = if (failed) "error" else STATUS_NAMES.getOrElse(code) { "unknown" },
                progress = progress,
                tags = List(labels.length()) { labels.optString(it) }.joinToString(", "),
                savePath = item.optString("downloadDir"),
                trackerAddress = trackers?.optJSONObject(0)?.optString("announce").orEmpty(),
                addedAtSeconds = item.optLong("addedDate"),
                totalSize = size,
                completedSize = size - item.optLong("leftUntilDone"),
                uploadedSize = item.optLong("uploadedEver"),
                uploadSpeed = uploadSpeed,
                downloadSpeed = item.optLong("rateDownload"),
                etaSeconds = item.optLong("eta", -1L),
                ratio = item.optDouble("uploadRatio", 0.0).toFloat().coerceAtLeast(0f),
                peers = "${item.optInt("peersSendingToUs")}/${item.optInt("peersGettingFromUs")}",
            )
        }
    }
}
