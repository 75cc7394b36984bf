/*
 * Keeps config backups, library order and resume rows in per-account state, each guarded by
 * synchronizing on its own state object, while the metadata work list and the rate-limit value
 * live in portal-wide state. Library order carries a revision that starts at 0 and rises by one
 * with each accepted write. A resume entry replaces a stored row only when its playedAt is
 * strictly later. Metadata is matched against the default Emby library read through portal state,
 * and artwork is a single-colour 200 by 300 image whose colour comes from the hash string.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in endpoints of the media room (video library), kept per signed-in account in memory:
//   GET  /api/portal/emby-config            {hasConfig, config, updatedAtMs}   (the Emby login backup)
//   POST /api/portal/emby-config/backup     {config} -> {updatedAtMs}
//   GET  /api/portal/media-library-order    {revision, entries[{id, visible}]}
//   POST /api/portal/media-library-order    {revision, entries} -> {revision}; a stale revision gets 409
//   POST /api/portal/emby-resume            {owner, scope, entries[{id, position, playedAt}]} -> all entries of
//                                           that scope, the later playedAt of each id kept
//   GET  /api/portal/media-metadata         kind, title, year, tmdb, imdb -> {matched, title, overview, poster,
//                                           backdrop, expiresAt}; works are the movies and series of
//                                           stubs/emby-library.json, matched by tmdb id, else title (+ year)
//   GET  /api/portal/media-artwork/<sha256> a plain generated PNG
// `stub.state(METADATA_LIMITED) { AtomicLong() }.set(ms)` makes media-metadata answer 429
// site_auto_search_rate_limited with that retryAfterMs (the portal's metadata rate limit).

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object EmbyMediaRoomPortalRoutes : PortalRoutes {
    const val METADATA_LIMITED = "emby.metadata.retryAfterMs"

    private class LibraryOrder(var revision: Long = 0L, var entries: JSONArray = JSONArray())

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/emby-config") { call ->
            val account = call.requireAccount()
            val saved = account.state("emby.config") { JSONObject() }
            synchronized(saved) {
                call.ok {
                    put("hasConfig", saved.has("config"))
                    put("config", saved.opt("config") ?: JSONObject.NULL)
                    put("updatedAtMs", saved.optLong("updatedAtMs"))
                }
            }
        }
        stub.route("POST", "/api/portal/emby-config/backup") { call ->
            val account = call.requireAccount()
            val config = call.body.optJSONObject("config") ?: throw PortalFail(400, "缺少 Emby 配置", "bad_request")
            if (config.optString("serverUrl").isBlank()) throw PortalFail(400, "缺少 Emby 服务器地址", "bad_request")
            val saved = account.state("emby.config") { JSONObject() }
            val now = System.currentTimeMillis()
            synchronized(saved) { saved.put("config", config).put("updatedAtMs", now) }
            call.ok { put("updatedAtMs", now) }
        }
        stub.route("GET", "/api/portal/media-library-order") { call ->
            val order = call.requireAccount().state("emby.libraryOrder") { LibraryOrder() }
            synchronized(order) { call.ok { put("revision", order.revision); put("entries", JSONArray(order.entries.toString())) } }
        }
        stub.route("POST", "/api/portal/media-library-order") { call ->
            val order = call.requireAccount().state("emby.libraryOrder") { LibraryOrder() }
            synchronized(order) {
                if (call.body.optLong("revision", -1) != order.revision) throw PortalFail(409, "媒体库顺序已在其他设备更新", "revision_conflict")
                val entries = call.body.optJSONArray("entries") ?: JSONArray()
                for (i in 0 until entries.length()) {
                    val entry = entries.optJSONObject(i)
                    if (entry == null || entry.optString("id").isBlank() || !entry.has("visible")) throw PortalFail(400, "媒体库条目无效", "bad_request")
                }
                order.entries = JSONArray(entries.toString())
                order.revision += 1
                call.ok { put("revision", order.revision) }
            }
        }
        stub.route("POST", "/api/portal/emby-resume") { call ->
            val account = call.requireAccount()
            if (call.body.optLong("owner") != account.hdskyUid) throw PortalFail(403, "账号不匹配", "owner_mismatch")
            val scope = call.body.optString("scope")
            if (!scope.matches(Regex("[a-f0-9]{64}"))) throw PortalFail(400, "范围无效", "bad_request")
            val all = account.state("emby.resume") { mutableMapOf<String, MutableMap<String, JSONObject>>() }
            synchronized(all) {
                val rows = all.getOrPut(scope) { linkedMapOf() }
                val entries = call.body.optJSONArray("entries") ?: JSONArray()
                for (i in 0 until entries.length()) {
                    val entry = entries.getJSONObject(i)
                    val id = entry.optString("id")
                    if (id.isBlank()) continue
                    if (entry.optLong("playedAt") > (rows[id]?.optLong("playedAt") ?: 0L)) {
                        rows[id] = JSONObject().put("id", id).put("position", entry.optLong("position")).put("playedAt", entry.optLong("playedAt"))
                    }
                }
                call.ok { put("entries", JSONArray(rows.values.sortedByDescending { it.optLong("playedAt") })) }
            }
        }
        stub.route("GET", "/api/portal/media-metadata") { call ->
            val limited = stub.state(METADATA_LIMITED) { AtomicLong() }.get()
            if (limited > 0) {
                return@route jsonReply(429, JSONObject().put("ok", false).put("error", "元数据查询过于频繁")
                    .put("code", "site_auto_search_rate_limited").put("retryAfterMs", limited))
            }
            val kind = call.query["kind"].orEmpty()
            val title = call.query["title"].orEmpty()
            val year = call.query["year"]?.toIntOrNull() ?: 0
            val tmdb = call.query["tmdb"].orEmpty()
            val work = works(stub).firstOrNull { (workKind, json) ->
                workKind == kind && (
                    tmdb.isNotBlank() && json.optJSONObject("providerIds")?.optString("Tmdb") == tmdb ||
                        json.optString("name") == title && (year == 0 || json.optInt("year") == year)
                    )
            }?.second
            call.ok {
                put("matched", work != null)
                put("expiresAt", System.currentTimeMillis() + 3_600_000L)
                if (work != null) {
                    val key = sha256("$kind:${work.optString("id")}")
                    put("title", work.optString("name"))
                    put("overview", work.optString("overview"))
                    put("poster", "/api/portal/media-artwork/$key")
                    put("backdrop", "/api/portal/media-artwork/${sha256("$key/backdrop")}")
                }
            }
        }
        stub.route("GET", "/api/portal/media-artwork/*") { call ->
            if (!call.rest.matches(Regex("[a-f0-9]{64}"))) throw PortalFail(404, "图片不存在", "not_found")
            val picture = BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB)
            picture.createGraphics().apply { color = Color(call.rest.hashCode() or 0x303030); fillRect(0, 0, 200, 300); dispose() }
            PortalReply(200, ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray(), "image/png")
        }
    }

    /** (kind, work) of the stand-in Emby library: movies are "movie", series "tv". */
    private fun works(stub: PortalStub): List<Pair<String, JSONObject>> = stub.state("emby.metadata.works") {
        val library = EmbyStub.defaultLibrary()
        val movies = library.getJSONArray("movies").let { a -> List(a.length()) { "movie" to a.getJSONObject(it) } }
        val series = (library.optJSONArray("series") ?: JSONArray()).let { a -> List(a.length()) { "tv" to a.getJSONObject(it) } }
        movies + series
    }

    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
