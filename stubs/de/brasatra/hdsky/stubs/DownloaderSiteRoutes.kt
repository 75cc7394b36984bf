/*
 * Site records are read once, lazily, from the first stubs/site-records.json found walking up from
 * the working directory, and every list, detail, poster and torrent answer is built from them on
 * request. Relayed pages are cached in stub-wide state, shared by all accounts, under a key made
 * of the route and its query values. A cached page is returned until forceRefresh=1 is sent and is
 * never marked stale, and nothing is relayed before the account has a backed-up cookie. Torrent
 * content is a fixed-length byte pattern computed from the record id, so the same id always yields
 * the same file and info hash. Downloader configs take ids from one counter created in install,
 * shared by all accounts of that stub, and are matched on kind, url and username when backed up
 * again.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in, downloader/site part: the site-resources relay (renders the HDSky torrent list and
// detail pages, NexusPHP layout, from the records in stubs/site-records.json; the app parses them with
// its own parser), the site-cookie cloud copy and the downloader-config backup, all per account in
// memory. The same server also plays the HDSky site's download.php (set hdsky.site.url to stub.url):
// it answers a .torrent made from the record, only with a login cookie (c_secure_uid/c_secure_pass), and serves the
// posters the records name.

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** Minimal bencoder for .torrent files (ints, strings, lists, maps with sorted keys). */
object Bencode {
    fun encode(value: Any): ByteArray = java.io.ByteArrayOutputStream().also { write(it, value) }.toByteArray()

    private fun write(out: java.io.ByteArrayOutputStream, value: Any) {
        when (value) {
            is Int, is Long -> out.write("i${value}e".toByteArray())
            is String -> value.toByteArray().let { out.write("${it.size}:".toByteArray()); out.write(it) }
            is ByteArray -> { out.write("${value.size}:".toByteArray()); out.write(value) }
            is List<*> -> { out.write('l'.code); value.forEach { write(out, it!!) }; out.write('e'.code) }
            is Map<*, *> -> {
                out.write('d'.code)
                // Keys are sorted as Kotlin strings, by UTF-16 code unit, while the bencode format
                // orders dictionary keys by their raw bytes; the two orders agree for ASCII keys
                // such as the ones torrent() writes.
                value.entries.sortedBy { it.key as String }.forEach { write(out, it.key!!); write(out, it.value!!) }
                out.write('e'.code)
            }
            else -> error("cannot bencode ${value::class}")
        }
    }

    /** A single-file .torrent for [content]; private, with [announce] as its tracker. */
    fun torrent(name: String, content: ByteArray, announce: String, pieceLength: Int = 16384): ByteArray {
        val sha1 = MessageDigest.getInstance("SHA-1")
        val pieces = java.io.ByteArrayOutputStream()
        var offset = 0
        while (offset < content.size) {
            val end = minOf(content.size, offset + pieceLength)
            pieces.write(sha1.digest(content.copyOfRange(offset, end)))
            offset = end
        }
        val info = mapOf("length" to content.size.toLong(), "name" to name, "piece length" to pieceLength.toLong(),
            "pieces" to pieces.toByteArray(), "private" to 1L)
        return encode(mapOf("announce" to announce, "info" to info, "comment" to "made by the test"))
    }
}

object DownloaderSiteRoutes : PortalRoutes {
    private const val PAGE_SIZE = 4

    class SiteRecord(val json: JSONObject) {
        val id = json.getLong("id")
        val category = json.getInt("cat")
        val title = json.getString("title")
    }

    private class CloudConfig(val id: Long, val json: JSONObject)

    private val records: JSONObject by lazy {
        val file = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/site-records.json") }.firstOrNull { it.isFile }
            ?: error("stubs/site-records.json not found")
        JSONObject(file.readText())
    }

    private fun torrents(): List<SiteRecord> = records.getJSONArray("torrents").let { a -> List(a.length()) { SiteRecord(a.getJSONObject(it)) } }

    private fun categoryName(id: Int): String {
        val list = records.getJSONArray("categories")
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }?.getString("name").orEmpty()
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The .torrent the site serves for a record (content is derived from the id, so it's stable). */
    fun torrentFile(stub: PortalStub, id: Long): ByteArray? {
        val record = torrents().firstOrNull { it.id == id } ?: return null
        val content = ByteArray(40_000) { ((id + it * 31) % 251).toByte() }
        return Bencode.torrent("${record.title}.mkv", content, "${stub.url}/announce.php?passkey=test")
    }

    private fun listPage(query: String, category: Int, page: Int): String {
        val matching = torrents().filter { (category <= 0 || it.category == category) && it.title.contains(query, ignoreCase = true) }
        // The site counts pages from 0; the app asks for page 1 and up.
        val index = (page - 1).coerceAtLeast(0)
        val shown = matching.drop(index * PAGE_SIZE).take(PAGE_SIZE)
        val cats = records.getJSONArray("categories").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        return buildString {
            append("<html><body><form action=\"torrents.php\"><table class=\"searchbox\"><tr>")
            cats.forEach { c ->
                append("<td><input type=\"checkbox\" id=\"cat${c.getInt("id")}\" name=\"cat${c.getInt("id")}\" value=\"1\" />")
                append("<a href=\"?cat=${c.getInt("id")}\"><img class=\"c_cat\" src=\"pic/cattrans.gif\" alt=\"${esc(c.getString("name"))}\" /></a></td>")
            }
            append("</tr></table></form>\n<table class=\"torrents\" cellspacing=\"0\" cellpadding=\"5\" width=\"100%\">\n")
            append("<tr><td class=\"colhead\">类型</td><td class=\"colhead\">标题</td><td class=\"colhead\">大小</td></tr>\n")
            shown.forEach { r ->
                val j = r.json
                append("<tr>\n<td class=\"rowfollow nowrap\"><a href=\"?cat=${r.category}\"><img class=\"c_${r.category}\" src=\"pic/cattrans.gif\" alt=\"${esc(categoryName(r.category))}\" title=\"${esc(categoryName(r.category))}\" /></a></td>\n")
                append("<td class=\"rowfollow\"><table class=\"torrentname\"><tr><td class=\"embedded\">")
                append("<a title=\"${esc(r.title)}\" href=\"details.php?id=${r.id}&amp;hit=1\"><b>${esc(r.title)}</b></a>")
                val promotion = j.optString("promotion")
                if (promotion.isNotBlank()) append(" <img class=\"pro_free\" src=\"pic/trans.gif\" alt=\"${esc(promotion)}\" />")
                append("<br />${esc(j.optString("subtitle"))}</td></tr></table></td>\n")
                append("<td class=\"rowfollow nowrap\"><span title=\"${j.optString("published")}\">1天</span></td>\n")
                val (number, unit) = j.optString("size").split(' ')
                append("<td class=\"rowfollow\">$number<br />$unit</td>\n")
                append("<td class=\"rowfollow\"><b><a href=\"details.php?id=${r.id}&amp;hit=1&amp;dllist=1#seeders\">${j.optInt("seeders")}</a></b></td>\n")
                append("<td class=\"rowfollow\"><b><a href=\"details.php?id=${r.id}&amp;hit=1&amp;dllist=1#leechers\">${j.optInt("leechers")}</a></b></td>\n")
                append("<td class=\"rowfollow\"><a href=\"viewsnatches.php?id=${r.id}\"><b>${j.optInt("completed")}</b></a></td>\n</tr>\n")
            }
            append("</table>\n<p align=\"center\">")
            if (index > 0) append("<a href=\"?page=${index - 1}\"><b>&lt;&lt;&nbsp;上一页</b></a> ")
            if ((index + 1) * PAGE_SIZE < matching.size) append("<a href=\"?page=${index + 1}\"><b title=\"Alt+Pagedown\">下一页&nbsp;&gt;&gt;</b></a>")
            append("</p></body></html>")
        }
    }

    private fun detailPage(record: SiteRecord): String {
        val j = record.json
        val poster = j.optString("poster")
        return buildString {
            append("<html><body><h1 align=\"center\" id=\"top\">${esc(record.title)}&nbsp;&nbsp;&nbsp; <b>[<font class=\"free\">${esc(j.optString("promotion"))}</font>]</b></h1>")
            append("<table width=\"97%\"><tr><td class=\"rowhead\">下载</td><td class=\"rowfollow\"><a class=\"index\" href=\"download.php?id=${record.id}\">${esc(record.title)}.torrent</a></td></tr>")
            append("<tr><td class=\"rowhead\">副标题</td><td class=\"rowfollow\" valign=\"top\" align=\"left\">${esc(j.optString("subtitle"))}</td></tr>")
            append("<tr><td class=\"rowhead\">基本信息</td><td class=\"rowfollow\"><b>大小：</b>${j.optString("size")}&nbsp;&nbsp;&nbsp;<b>类型：</b>${esc(categoryName(record.category))}</td></tr>")
            append("<tr><td class=\"rowhead\">简介</td><td class=\"rowfollow\"><div id=\"kdescr\">")
            if (poster.isNotBlank()) append("<img src=\"$poster\" alt=\"poster\" /><br />")
            append(esc(j.optString("description")).replace("\n", "<br />"))
            append("</div></td></tr></table></body></html>")
        }
    }

    private fun PortalAccount.siteCookie(): Pair<String, Long>? = state("site.cookie") { ConcurrentHashMap<String, Any>() }
        .let { map -> (map["cookie"] as String?)?.let { it to (map["updatedAtMs"] as Long) } }

    private fun relay(stub: PortalStub, call: PortalCall, key: String, render: () -> String?): PortalReply {
        val account = call.requireAccount()
        account.siteCookie() ?: throw PortalFail(409, "请先在 App 中登录 HDSKY，Cookie 备份后才能浏览站内资源", "site_cookie_missing")
        val cache = stub.state("site.relayCache") { ConcurrentHashMap<String, Pair<String, Long>>() }
        val cached = cache[key]
        if (cached != null && call.query["forceRefresh"] != "1") {
            return call.ok { put("html", cached.first).put("fromCache", true).put("cacheStale", false).put("cachedAtMs", cached.second) }
        }
        val html = render() ?: throw PortalFail(404, "种子不存在", "not_found")
        val now = System.currentTimeMillis()
        cache[key] = html to now
        return call.ok { put("html", html).put("fromCache", false).put("cacheStale", false).put("cachedAtMs", now) }
    }

    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/site-resources/list") { call ->
            val query = call.query["query"].orEmpty()
            val category = call.query["categoryId"]?.toIntOrNull() ?: 0
            val page = call.query["page"]?.toIntOrNull() ?: 1
            relay(stub, call, "list|$query|$category|$page") { listPage(query, category, page) }
        }
        stub.route("GET", "/api/portal/site-resources/detail") { call ->
            val id = call.query["id"]?.toLongOrNull() ?: throw PortalFail(400, "缺少种子 id", "invalid_id")
            relay(stub, call, "detail|$id") { torrents().firstOrNull { it.id == id }?.let(::detailPage) }
        }

        stub.route("POST", "/api/portal/site-cookie/backup") { call ->
            val account = call.requireAccount()
            val cookie = call.body.optString("cookie").trim()
            if (cookie.isBlank()) throw PortalFail(400, "Cookie 为空", "invalid_cookie")
            val now = System.currentTimeMillis()
            account.state("site.cookie") { ConcurrentHashMap<String, Any>() }.apply { put("cookie", cookie); put("updatedAtMs", now) }
            call.ok { put("updatedAtMs", now) }
        }
        stub.route("GET", "/api/portal/site-cookie") { call ->
            val saved = call.requireAccount().siteCookie()
            call.ok { put("hasCookie", saved != null).put("cookie", saved?.first.orEmpty()).put("updatedAtMs", saved?.second ?: 0L) }
        }
        stub.route("DELETE", "/api/portal/site-cookie") { call ->
            call.requireAccount().state("site.cookie") { ConcurrentHashMap<String, Any>() }.clear()
            call.ok { put("updatedAtMs", System.currentTimeMillis()) }
        }

        val nextConfigId = AtomicLong(0)
        fun PortalAccount.configs() = state("downloader.configs") { CopyOnWriteArrayList<CloudConfig>() }
        fun ids(call: PortalCall): Set<Long> = call.body.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getLong(it) }.toSet() }.orEmpty()
        stub.route("GET", "/api/portal/downloader-configs") { call ->
            call.ok { put("configs", JSONArray(call.requireAccount().configs().map { it.json })) }
        }
        stub.route("POST", "/api/portal/downloader-configs/backup") { call ->
            val configs = call.requireAccount().configs()
            val servers = call.body.optJSONArray("servers") ?: throw PortalFail(400, "缺少 servers", "invalid_body")
            // A server already backed up (same kind, url and user) is updated in place.
            (0 until servers.length()).map { servers.getJSONObject(it) }.forEach { server ->
                val same = configs.firstOrNull {
                    it.json.optString("kind") == server.optString("kind") && it.json.optString("url") == server.optString("url") &&
                        it.json.optString("username") == server.optString("username")
                }
                val id = same?.id ?: nextConfigId.incrementAndGet()
                same?.let { configs.remove(it) }
                configs += CloudConfig(id, JSONObject(server.toString()).put("id", id))
            }
            call.ok()
        }
        stub.route("POST", "/api/portal/downloader-configs/download") { call ->
            val wanted = ids(call)
            call.ok { put("servers", JSONArray(call.requireAccount().configs().filter { it.id in wanted }.map { it.json })) }
        }
        stub.route("POST", "/api/portal/downloader-configs/delete") { call ->
            val wanted = ids(call)
            call.requireAccount().configs().removeIf { it.id in wanted }
            call.ok()
        }

        // The posters the records name: a small plain JPEG each, its colour taken from the path.
        stub.route("GET", "/site/posters/*") { call ->
            if (torrents().none { it.json.optString("poster") == call.path }) throw PortalFail(404, "海报不存在", "not_found")
            val image = java.awt.image.BufferedImage(60, 90, java.awt.image.BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = java.awt.Color(call.path.hashCode() and 0xFFFFFF); fillRect(0, 0, 60, 90); dispose() }
            val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
            PortalReply(200, bytes, "image/jpeg")
        }

        // The site itself: download.php needs the site's login cookie, else it shows the login page.
        stub.route("GET", "/download.php") { call ->
            val cookie = call.header("Cookie").orEmpty()
            val id = call.query["id"]?.toLongOrNull() ?: 0L
            val bytes = torrentFile(stub, id)
            if (!cookie.contains("c_secure_uid=") || !cookie.contains("c_secure_pass=") || bytes == null) {
                PortalReply(200, "<html><body>请先登录</body></html>".toByteArray(), "text/html; charset=utf-8")
            } else {
                PortalReply(200, bytes, "application/x-bittorrent")
            }
        }
    }
}
