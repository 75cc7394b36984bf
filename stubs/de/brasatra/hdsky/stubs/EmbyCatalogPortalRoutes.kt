/*
 * Serves the catalog-sync route by rebuilding a Catalog from the Emby server attached through
 * embyServer on every request, so its works, entry digests and version always match the current
 * items. The summary phase stores a new token against that version in a map held by the shared
 * object, which every PortalStub in the process uses. Each later phase first looks the token up
 * and rejects it with 410 if it is unknown or if the rebuilt version differs, so any change to the
 * Emby items between calls ends the sync. Manifest chunks hold two works each, and the payload
 * phase answers every requested work in a single gzip part.
 */
package de.brasatra.hdsky.stubs

// Portal stand-in for the shared Emby catalog ("本机目录"): POST /api/portal/emby/catalog-sync, built from the Emby
// stand-in the test hands over with `portal.embyServer = emby` (without one every phase answers 503, and the app
// browses the Emby server directly). Works are the movies and series of that server; items of one work share a
// work key (tmdb:<kind>:<id>, else item:<id>). Phases, as EmbyHybridRepository and DirectorySyncCoordinator send them:
//   summary       {serverKey, knownVersion} -> {schemaVersion 1, serverKey, rootIDs, available, summaryToken, version,
//                 notModified, updating, entries[{id, digest}], libraries}
//   summary-page  {summaryToken, ids} -> {version, entries[{id, digest, workKey, libraryID, item, directory, seasonNumbers}]}
//   details       {summaryToken, id, season, page, episode} -> the work's catalog with 30 episodes a page, contentVersion
//   directory-manifest {summaryToken} -> {schemaVersion, codec gzip, fallbackWorkIDs [], serverKey, version, revision,
//                 generation, resourceCount, works[{id, digest, itemIDs, bytes}], chunks[{id, sha256, bytes, rawBytes, workIDs}]}
//   directory-payload  {summaryToken, version, workIDs} -> {version, parts[{codec, sha256, rawBytes, payload (base64 gzip of
//                 {schemaVersion 1, records[{id, digest, body}]})}]}
// A work's contentVersion is the sha256 of its directory body. Items never carry UserData.

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

var PortalStub.embyServer: EmbyStub?
    get() = state("emby.server") { AtomicReference<EmbyStub?>() }.get()
    set(value) = state("emby.server") { AtomicReference<EmbyStub?>() }.set(value)

object EmbyCatalogPortalRoutes : PortalRoutes {
    private class Work(val key: String, val items: List<JSONObject>, val body: JSONObject, val kind: String, val libraryId: String) {
        val text: String = body.toString()
        val digest: String = sha256(text.toByteArray(Charsets.UTF_8))
        val bytes: Int = text.toByteArray(Charsets.UTF_8).size
    }

    private class Catalog(val emby: EmbyStub) {
        val serverKey = sha256(emby.serverId.toByteArray())
        val works: List<Work>
        val entries = linkedMapOf<String, JSONObject>()
        val version: String

        init {
            val all = emby.items.values.map { JSONObject(it.json.toString()).apply { remove("UserData") } }
            val roots = all.filter { it.optString("Type") == "Movie" || it.optString("Type") == "Series" }
            works = roots.groupBy { workKey(it) }.map { (key, members) ->
                val kind = if (members.first().optString("Type") == "Series") "tv" else "movie"
                val libraryId = members.first().optString("_library")
                val seasons = members.filter { it.optString("Type") == "Series" }.flatMap { series ->
                    all.filter { it.optString("Type") == "Season" && it.optString("SeriesId") == series.optString("Id") }.map { season ->
                        val episodes = all.filter { it.optString("Type") == "Episode" && it.optString("SeasonId") == season.optString("Id") }
                            .sortedBy { it.optInt("IndexNumber") }
                        JSONObject().put("indexNumber", season.optInt("IndexNumber")).put("name", season.optString("Name"))
                            .put("seriesID", series.optString("Id")).put("episodeCount", episodes.size)
                            .put("episodes", JSONArray(episodes.map(::clean)))
                    }
                }
                val body = JSONObject()
                    .put("directory", identity(key, kind, members.first(), libraryId).put("id", key))
                    .put("relatedItems", JSONArray(members.map(::clean)))
                    .put("unassignedItems", JSONArray())
                    .put("seasons", JSONArray(seasons))
                    .put("libraryIDs", JSONObject().apply { members.forEach { put(it.optString("Id"), it.optString("_library")) } })
                    .put("libraryNames", JSONObject().apply { members.forEach { put(it.optString("Id"), libraryName(it.optString("_library"))) } })
                Work(key, members, body, kind, libraryId)
            }
            works.forEach { work ->
                val seasonNumbers = JSONArray(work.body.getJSONArray("seasons").let { a -> List(a.length()) { a.getJSONObject(it).getInt("indexNumber") } })
                work.items.forEach { member ->
                    val entry = JSONObject().put("id", member.optString("Id")).put("workKey", work.key).put("libraryID", member.optString("_library"))
                        .put("item", clean(member)).put("seasonNumbers", seasonNumbers)
                        .put("directory", identity(work.key, work.kind, member, member.optString("_library"))
                            .put("contentVersion", work.digest).put("seasonNumbers", seasonNumbers))
                    entries[member.optString("Id")] = entry.put("digest", sha256(entry.toString().toByteArray()))
                }
            }
            version = sha256(entries.values.joinToString("|") { it.getString("digest") }.toByteArray())
        }

        fun libraryName(id: String) = emby.libraries.firstOrNull { it.getString("id") == id }?.getString("name").orEmpty()

        private fun identity(key: String, kind: String, item: JSONObject, libraryId: String) = JSONObject()
            .put("workID", key).put("kind", kind).put("title", item.optString("Name")).put("readModelVersion", 1).put("revision", "1")
            .put("canonicalWorkID", key).put("classification", JSONObject().put("locked", false)).put("displayLibraryID", libraryId)
            .put("presentation", JSONObject().put("overview", item.optString("Overview"))
                .put("poster", JSONObject().put("source", "emby").put("itemID", item.optString("Id"))
                    .put("tag", item.optJSONObject("ImageTags")?.optString("Primary").orEmpty())))

        private fun clean(item: JSONObject) = JSONObject(item.toString()).apply { remove("_library"); remove("UserData") }

        private fun workKey(item: JSONObject): String {
            val tmdb = item.optJSONObject("ProviderIds")?.optString("Tmdb").orEmpty()
            val kind = if (item.optString("Type") == "Series") "tv" else "movie"
            return if (tmdb.isNotBlank()) "tmdb:$kind:$tmdb" else "item:${item.optString("Id")}"
        }
    }

    private val tokens = ConcurrentHashMap<String, String>()

    override fun install(stub: PortalStub) {
        stub.route("POST", "/api/portal/emby/catalog-sync") { call ->
            call.requireAccount()
            val emby = stub.embyServer ?: throw PortalFail(503, "内置影视目录服务暂不可用", "directory_unavailable")
            val catalog = Catalog(emby)
            val body = call.body
            fun token(): String {
                val version = tokens[body.optString("summaryToken")] ?: throw PortalFail(410, "摘要令牌已失效", "summary_token_expired")
                if (version != catalog.version) throw PortalFail(410, "摘要已更新", "summary_changed")
                return version
            }
            when (body.optString("phase")) {
                "summary" -> {
                    if (body.optString("serverKey") != catalog.serverKey) throw PortalFail(403, "服务器不匹配", "server_mismatch")
                    val summaryToken = stub.token()
                    tokens[summaryToken] = catalog.version
                    call.ok {
                        put("schemaVersion", 1).put("serverKey", catalog.serverKey)
                        put("rootIDs", JSONArray(emby.libraries.map { it.getString("id") }))
                        put("available", true).put("summaryToken", summaryToken).put("version", catalog.version)
                        put("notModified", body.optString("knownVersion") == catalog.version).put("updating", false)
                        put("entries", JSONArray(catalog.entries.values.map { JSONObject().put("id", it.getString("id")).put("digest", it.getString("digest")) }))
                        put("libraries", JSONArray(emby.libraries.map {
                            JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("collectionType", it.optString("collectionType"))
                        }))
                        put("updatedAt", System.currentTimeMillis())
                    }
                }
                "summary-page" -> {
                    val version = token()
                    val ids = body.optJSONArray("ids") ?: JSONArray()
                    if (ids.length() > 100) throw PortalFail(400, "每页最多 100 条", "bad_request")
                    call.ok {
                        put("version", version)
                        put("entries", JSONArray(List(ids.length()) { ids.getString(it) }.map { id ->
                            catalog.entries[id] ?: throw PortalFail(404, "摘要条目不存在", "not_found")
                        }))
                    }
                }
                "details" -> {
                    token()
                    val id = body.optString("id")
                    val work = catalog.works.firstOrNull { w -> w.items.any { it.optString("Id") == id } } ?: throw PortalFail(404, "作品不存在", "not_found")
                    call.ok(page(work, body.opt("season") as? Int, body.optInt("page"), body.opt("episode") as? Int).put("contentVersion", work.digest))
                }
                "directory-manifest" -> {
                    token()
                    val chunks = catalog.works.chunked(2)
                    val resources = catalog.works.sumOf { aliases(it.body).size }
                    call.ok {
                        put("schemaVersion", 1).put("codec", "gzip").put("fallbackWorkIDs", JSONArray()).put("serverKey", catalog.serverKey)
                        put("version", catalog.version).put("revision", "1").put("generation", "g1").put("resourceCount", resources)
                        put("works", JSONArray(catalog.works.map { w ->
                            JSONObject().put("id", w.key).put("digest", w.digest).put("bytes", w.bytes)
                                .put("itemIDs", JSONArray(w.items.map { it.optString("Id") }))
                        }))
                        put("chunks", JSONArray(chunks.mapIndexed { index, group ->
                            val (gz, raw) = records(group)
                            JSONObject().put("id", "chunk-$index").put("sha256", sha256(gz)).put("bytes", gz.size).put("rawBytes", raw)
                                .put("workIDs", JSONArray(group.map { it.key }))
                        }))
                    }
                }
                "directory-payload" -> {
                    token()
                    if (body.optString("version") != catalog.version) throw PortalFail(410, "目录已更新", "directory_changed")
                    val wanted = body.optJSONArray("workIDs").let { a -> List(a?.length() ?: 0) { a!!.getString(it) }.toSet() }
                    val works = catalog.works.filter { it.key in wanted }
                    if (works.size != wanted.size) throw PortalFail(404, "作品不存在", "not_found")
                    val (gz, raw) = records(works)
                    call.ok {
                        put("version", catalog.version)
                        put("parts", JSONArray().put(JSONObject().put("codec", "gzip").put("sha256", sha256(gz)).put("rawBytes", raw)
                            .put("payload", Base64.getEncoder().encodeToString(gz))))
                    }
                }
                else -> throw PortalFail(400, "未知阶段", "bad_phase")
            }
        }
    }

    /** The work with only the requested season page (30 episodes) or 3 episodes from [episode]. */
    private fun page(work: Work, season: Int?, page: Int, episode: Int?): JSONObject {
        val body = JSONObject(work.text)
        val seasons = body.getJSONArray("seasons").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val selected = seasons.firstOrNull { it.getInt("indexNumber") == season }?.getInt("indexNumber")
            ?: seasons.minOfOrNull { it.getInt("indexNumber") } ?: 0
        body.put("seasons", JSONArray(seasons.map { s ->
            val episodes = s.getJSONArray("episodes").let { a -> List(a.length()) { a.getJSONObject(it) } }
            val shown = when {
                s.getInt("indexNumber") != selected -> emptyList()
                episode != null -> episodes.filter { it.optInt("IndexNumber") >= episode }.take(3)
                else -> episodes.drop(page * 30).take(30)
            }
            JSONObject(s.toString()).put("pageIndex", if (s.getInt("indexNumber") == selected) page else 0).put("episodes", JSONArray(shown))
        }))
        return body.put("paged", true)
    }

    private fun aliases(body: JSONObject): Set<String> {
        val ids = linkedSetOf<String>()
        body.getJSONArray("relatedItems").let { a -> repeat(a.length()) { ids += a.getJSONObject(it).getString("Id") } }
        body.getJSONArray("seasons").let { a ->
            repeat(a.length()) { s -> a.getJSONObject(s).getJSONArray("episodes").let { e -> repeat(e.length()) { ids += e.getJSONObject(it).getString("Id") } } }
        }
        return ids
    }

    /** gzip of {schemaVersion 1, records} for the works, and its raw size. */
    private fun records(works: List<Work>): Pair<ByteArray, Int> {
        val raw = JSONObject().put("schemaVersion", 1).put("records", JSONArray(works.map {
            JSONObject().put("id", it.key).put("digest", it.digest).put("body", it.text)
        })).toString().toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(raw) }
        return out.toByteArray() to raw.size
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
