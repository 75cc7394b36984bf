package de.brasatra.hdsky.stubs

// Stand-in for the user's Emby server (outside code that can't be had here): the JDK's HTTP server on 127.0.0.1
// (HTTPS when an SSLContext is given), every state in memory. It serves the library built from stubs/emby-library.json
// (users, libraries, movies, a series with seasons and episodes; images are plain generated PNGs) and answers the
// Emby REST calls the client makes, as the client sends them and its parsers read them: Users/AuthenticateByName
// (the client sends the password under the key it leaves blank, so both that key and "Pw" are read), Users/{uid},
// Users/{uid}/Views, Library/VirtualFolders, Users/{uid}/Items (paged, sorted, filtered, Ids, search),
// Users/{uid}/Items/Resume, Users/{uid}/Items/{id}, Favorite/Played marks, Shows/{id}/Episodes, System/Info/Public,
// Items/{id}/Images/*, and the playback reports Sessions/Playing[/Progress|/Stopped], which move the stored positions.
// Favourites, played state and positions are kept per user. Paths work with and without the "/emby" prefix.
// Calls it does not know go to [fallback] (e.g. a playback stand-in), else 404.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class EmbyStub(
    library: JSONObject = defaultLibrary(),
    private val ssl: SSLContext? = null,
) : AutoCloseable {
    class User(val id: String, val name: String, val password: String, val admin: Boolean, val allFolders: Boolean, val libraries: Set<String>?)

    class Item(val json: JSONObject) {
        val id: String get() = json.getString("Id")
        val type: String get() = json.getString("Type")
        val name: String get() = json.getString("Name")
        val parentId: String get() = json.optString("ParentId")
        val libraryId: String get() = json.optString("_library")
    }

    class UserData(var favorite: Boolean = false, var played: Boolean = false, var positionTicks: Long = 0L, var playCount: Int = 0, var lastPlayed: Instant? = null)

    val serverId: String = library.getJSONObject("server").getString("id")
    private val serverName = library.getJSONObject("server").optString("name", "Emby")
    private val serverVersion = library.getJSONObject("server").optString("version", "4.8.0.0")
    val users = ConcurrentHashMap<String, User>()
    val libraries = mutableListOf<JSONObject>()
    val items = linkedMapOf<String, Item>()
    /** token -> user id */
    val tokens = ConcurrentHashMap<String, String>()
    private val userData = ConcurrentHashMap<String, ConcurrentHashMap<String, UserData>>()
    /** Every request as "METHOD path?query", in order (for tests of what the client sent). */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** Reports received on Sessions/Playing*, with their path under "_path". */
    val reports = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    var fallback: ((HttpExchange) -> Unit)? = null

    private val server: HttpServer = if (ssl == null) HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    else HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }

    val url: String get() = "${if (ssl == null) "http" else "https"}://127.0.0.1:${server.address.port}"

    init {
        objects(library.getJSONArray("users")).forEach { u ->
            users[u.getString("id")] = User(
                u.getString("id"), u.getString("name"), u.getString("password"), u.optBoolean("admin"),
                u.optBoolean("allFolders"), u.optJSONArray("libraries")?.let { a -> List(a.length()) { a.getString(it) }.toSet() },
            )
        }
        objects(library.getJSONArray("libraries")).forEach { libraries += it }
        objects(library.getJSONArray("movies")).forEach { m -> add(video(m, "Movie", m.getString("library"))) }
        objects(library.optJSONArray("series") ?: JSONArray()).forEach { s -> addSeries(s) }
    }

    fun start(): EmbyStub = apply {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { send(exchange, 500, JSONObject().put("Message", error.toString())) }
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    fun user(name: String): User = users.values.first { it.name == name }

    fun data(userId: String, itemId: String): UserData = userData.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(itemId) { UserData() }

    fun add(item: Item) { items[item.id] = item }

    // ---- library building ----

    private fun video(m: JSONObject, type: String, libraryId: String, parentId: String = libraryId): Item {
        val id = m.getString("id")
        val streams = JSONArray()
            .put(JSONObject().put("Index", 0).put("Type", "Video").put("Codec", m.optString("codec", "h264"))
                .put("Width", m.optInt("width", 1920)).put("Height", m.optInt("height", 1080))
                .put("VideoRange", m.optString("videoRange", "SDR")).put("BitRate", m.optInt("bitrate", 8_000_000))
                .put("DisplayTitle", "${m.optInt("height", 1080)}p ${m.optString("codec", "h264").uppercase()}"))
            .put(JSONObject().put("Index", 1).put("Type", "Audio").put("Codec", "aac").put("Language", "chi").put("Channels", 2)
                .put("IsDefault", true).put("DisplayTitle", "Chinese AAC stereo"))
            .put(JSONObject().put("Index", 2).put("Type", "Subtitle").put("Codec", "srt").put("Language", "chi").put("DisplayTitle", "中文"))
        val path = m.optString("path", "/media/$id.mkv")
        val json = JSONObject()
            .put("Id", id).put("Name", m.getString("name")).put("Type", type).put("ServerId", serverId)
            .put("ProductionYear", m.optInt("year")).put("Overview", m.optString("overview"))
            .put("RunTimeTicks", m.optLong("runtimeMinutes", 90) * 60L * 10_000_000L)
            .put("VideoType", "VideoFile").put("Container", m.optString("container", "mkv"))
            .put("SortName", m.getString("name")).put("PremiereDate", "${m.optInt("year", 2000)}-01-01T00:00:00.0000000Z")
            .put("DateCreated", m.optString("dateCreated", "2024-01-01T00:00:00Z")).put("Path", path)
            .put("ParentId", parentId).put("_library", libraryId).put("IsFolder", false).put("MediaType", "Video")
            .put("ImageTags", JSONObject().put("Primary", tag(id, "Primary"))).put("BackdropImageTags", JSONArray().put(tag(id, "Backdrop")))
            .put("ProviderIds", m.optJSONObject("providerIds") ?: JSONObject())
            .put("People", JSONArray(objects(m.optJSONArray("people") ?: JSONArray()).map { p ->
                JSONObject().put("Id", p.getString("id")).put("Name", p.getString("name")).put("Role", p.optString("role"))
                    .put("Type", p.optString("type", "Actor")).put("PrimaryImageTag", tag(p.getString("id"), "Primary"))
            }))
            .put("MediaStreams", streams)
            .put("MediaSources", JSONArray().put(JSONObject().put("Id", id).put("Name", File(path).nameWithoutExtension)
                .put("Path", path).put("Container", m.optString("container", "mkv")).put("VideoType", "VideoFile")
                .put("Protocol", "File").put("MediaStreams", streams)))
        return Item(json)
    }

    private fun addSeries(s: JSONObject) {
        val seriesId = s.getString("id")
        val libraryId = s.getString("library")
        val series = JSONObject()
            .put("Id", seriesId).put("Name", s.getString("name")).put("Type", "Series").put("ServerId", serverId)
            .put("ProductionYear", s.optInt("year")).put("Overview", s.optString("overview")).put("SortName", s.getString("name"))
            .put("DateCreated", s.optString("dateCreated")).put("ParentId", libraryId).put("_library", libraryId)
            .put("IsFolder", true).put("Path", "/media/tv/${s.getString("name")}")
            .put("ImageTags", JSONObject().put("Primary", tag(seriesId, "Primary"))).put("BackdropImageTags", JSONArray().put(tag(seriesId, "Backdrop")))
            .put("ProviderIds", s.optJSONObject("providerIds") ?: JSONObject())
        add(Item(series))
        objects(s.getJSONArray("seasons")).forEach { season ->
            val number = season.getInt("number")
            val seasonId = "$seriesId-s$number"
            add(Item(JSONObject().put("Id", seasonId).put("Name", "第 $number 季").put("Type", "Season").put("ServerId", serverId)
                .put("IndexNumber", number).put("SeriesId", seriesId).put("SeriesName", s.getString("name"))
                .put("ParentId", seriesId).put("_library", libraryId).put("IsFolder", true).put("SortName", "Season %03d".format(number))
                .put("DateCreated", s.optString("dateCreated"))
                .put("ImageTags", JSONObject().put("Primary", tag(seasonId, "Primary")))))
            for (episode in 1..season.getInt("episodes")) {
                val code = "S%02dE%02d".format(number, episode)
                val e = JSONObject().put("id", "$seriesId-$code").put("name", "${s.getString("name")} $code")
                    .put("year", s.optInt("year")).put("runtimeMinutes", s.optInt("runtimeMinutes", 45))
                    .put("width", s.optInt("width", 1920)).put("height", s.optInt("height", 1080)).put("codec", s.optString("codec", "h264"))
                    .put("dateCreated", s.optString("dateCreated")).put("overview", "第 $number 季第 $episode 集")
                    .put("path", "/media/tv/${s.getString("name")}/Season $number/${s.getString("name")}.$code.1080p.mkv")
                val item = video(e, "Episode", libraryId, seasonId)
                item.json.put("IndexNumber", episode).put("ParentIndexNumber", number).put("SeriesId", seriesId)
                    .put("SeriesName", s.getString("name")).put("SeasonId", seasonId).put("SortName", code)
                    .put("ParentBackdropItemId", seriesId).put("ParentBackdropImageTags", JSONArray().put(tag(seriesId, "Backdrop")))
                    .put("SeriesPrimaryImageTag", tag(seriesId, "Primary"))
                add(item)
            }
        }
    }

    // ---- request handling ----

    private class Call(val exchange: HttpExchange, val path: String, val query: Map<String, String>, val body: JSONObject)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/emby").trimStart('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val method = exchange.requestMethod.uppercase()
        requests += "$method /$path" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        val rawBody = exchange.requestBody.readBytes()
        val body = runCatching { JSONObject(String(rawBody, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        val call = Call(exchange, path, query, body)
        val parts = path.split('/')
        when {
            method == "GET" && path == "System/Info/Public" ->
                send(exchange, 200, JSONObject().put("Id", serverId).put("ServerName", serverName).put("Version", serverVersion).put("LocalAddress", url))
            method == "POST" && path == "Users/AuthenticateByName" -> authenticate(call)
            // Any id and any image type get a solid PNG here, even an id with no item, and every
            // query argument (tag, size, index) is ignored; Emby answers 404 for an image the item
            // does not have.
            parts.size >= 4 && parts[0] == "Items" && parts[2] == "Images" -> image(exchange, parts[1], parts[3])
            else -> {
                val user = authorizedUser(exchange, query) ?: return send(exchange, 401, JSONObject().put("Message", "Access token is invalid or expired."))
                authorized(call, user, method, parts)
            }
        }
    }

    private fun authorized(call: Call, user: User, method: String, parts: List<String>) {
        val exchange = call.exchange
        // Any Users/{uid}/… path with another user's id gets 403 here, even for an administrator,
        // whereas Emby lets administrators read other users.
        if (parts[0] == "Users" && parts.size >= 2 && parts[1] != user.id) return send(exchange, 403, JSONObject().put("Message", "Access denied"))
        when {
            method == "GET" && parts.size == 2 && parts[0] == "Users" -> send(exchange, 200, userJson(user))
            method == "GET" && parts.size == 3 && parts[2] == "Views" -> send(exchange, 200, page(visibleLibraries(user).map(::libraryItem), call.query))
            method == "GET" && call.path == "Library/VirtualFolders" -> {
                if (!user.admin) return send(exchange, 403, JSONObject().put("Message", "Administrator access required"))
                sendText(exchange, 200, JSONArray(libraries.map { l ->
                    JSONObject().put("ItemId", l.getString("id")).put("Name", l.getString("name"))
                        .put("CollectionType", l.optString("collectionType")).put("Locations", l.optJSONArray("locations") ?: JSONArray())
                }).toString())
            }
            method == "GET" && parts.size == 4 && parts[2] == "Items" && parts[3] == "Resume" -> {
                val rows = visibleItems(user).filter { it.json.optString("MediaType") == "Video" }
                    .filter { data(user.id, it.id).let { d -> d.positionTicks > 0 && !d.played } }
                    .sortedByDescending { data(user.id, it.id).lastPlayed ?: Instant.EPOCH }
                send(exchange, 200, page(rows.map { itemJson(user, it) }, call.query))
            }
            method == "GET" && parts.size == 3 && parts[2] == "Items" -> send(exchange, 200, itemsQuery(user, call.query))
            method == "GET" && parts.size == 4 && parts[2] == "Items" -> {
                val item = visibleItem(user, parts[3]) ?: return send(exchange, 404, JSONObject().put("Message", "Item not found"))
                val json = itemJson(user, item)
                if (call.query["Fields"].orEmpty().contains("Chapters")) json.put("Chapters", json.optJSONArray("Chapters") ?: JSONArray())
                send(exchange, 200, json)
            }
            parts.size == 4 && (parts[2] == "FavoriteItems" || parts[2] == "PlayedItems") && (method == "POST" || method == "DELETE") -> {
                val item = visibleItem(user, parts[3]) ?: return send(exchange, 404, JSONObject().put("Message", "Item not found"))
                val d = data(user.id, item.id)
                if (parts[2] == "FavoriteItems") d.favorite = method == "POST" else {
                    d.played = method == "POST"
                    if (d.played) { d.playCount++; d.positionTicks = 0; d.lastPlayed = Instant.now() }
                }
                send(exchange, 200, userDataJson(d))
            }
            method == "GET" && parts.size == 3 && parts[0] == "Shows" && parts[2] == "Episodes" -> {
                val season = call.query["Season"]?.toIntOrNull()
                val rows = visibleItems(user).filter { it.type == "Episode" && it.json.optString("SeriesId") == parts[1] }
                    .filter { season == null || it.json.optInt("ParentIndexNumber") == season }
                    .sortedWith(compareBy({ it.json.optInt("ParentIndexNumber") }, { it.json.optInt("IndexNumber") }))
                send(exchange, 200, page(rows.map { itemJson(user, it) }, call.query))
            }
            // Reports only move the stored position and LastPlayedDate; a Stopped report near the
            // end does not mark the item played or reset the position, as Emby does past its
            // resume threshold.
            method == "POST" && call.path.startsWith("Sessions/Playing") -> {
                reports += JSONObject(call.body.toString()).put("_path", call.path)
                val item = items[call.body.optString("ItemId")]
                if (item != null) {
                    val d = data(user.id, item.id)
                    d.positionTicks = call.body.optLong("PositionTicks", d.positionTicks)
                    d.lastPlayed = Instant.now()
                }
                exchange.sendResponseHeaders(204, -1)
            }
            else -> fallback?.invoke(exchange) ?: send(exchange, 404, JSONObject().put("Message", "Not found: ${call.path}"))
        }
    }

    private fun authenticate(call: Call) {
        val name = call.body.optString("Username")
        // The client puts the password under a key it leaves blank; Emby's own key is "Pw".
        val password = if (call.body.has("Pw")) call.body.optString("Pw") else call.body.optString("")
        val user = users.values.firstOrNull { it.name.equals(name, ignoreCase = true) && it.password == password }
            ?: return send(call.exchange, 401, JSONObject().put("Message", "Invalid username or password entered."))
        val token = UUID.randomUUID().toString().replace("-", "")
        // Tokens stay valid for the stub's lifetime: nothing removes them, and Sessions/Logout is
        // not handled here (it reaches fallback or 404), whereas Emby's Sessions/Logout ends the
        // token.
        tokens[token] = user.id
        send(call.exchange, 200, JSONObject()
            .put("AccessToken", token).put("ServerId", serverId)
            // The client reads the user id under the key it leaves blank; Emby's own key is "Id".
            .put("User", JSONObject().put("Id", user.id).put("", user.id).put("Name", user.name).put("ServerId", serverId))
            .put("SessionInfo", JSONObject().put("UserId", user.id).put("DeviceId", deviceId(call.exchange))))
    }

    private fun deviceId(exchange: HttpExchange): String =
        Regex("DeviceId=\"([^\"]*)\"").find(exchange.requestHeaders.getFirst("X-Emby-Authorization").orEmpty())?.groupValues?.get(1).orEmpty()

    private fun authorizedUser(exchange: HttpExchange, query: Map<String, String>): User? {
        val token = exchange.requestHeaders.getFirst("X-Emby-Token")?.takeIf { it.isNotBlank() }
            ?: query["api_key"]?.takeIf { it.isNotBlank() }
            ?: Regex("Token=\"([^\"]*)\"").find(exchange.requestHeaders.getFirst("X-Emby-Authorization").orEmpty())?.groupValues?.get(1)
        return token?.let { tokens[it] }?.let { users[it] }
    }

    /**
     * Visibility here depends only on the user's libraries list (null shows every library);
     * allFolders is only reported as EnableAllFolders, whereas in Emby that policy itself grants
     * every library.
     */
    private fun userJson(user: User) = JSONObject().put("Id", user.id).put("Name", user.name).put("ServerId", serverId)
        .put("Policy", JSONObject().put("IsAdministrator", user.admin).put("IsDisabled", false)
            .put("EnableAllFolders", user.allFolders).put("EnabledFolders", JSONArray(visibleLibraries(user).map { it.getString("id") }))
            .put("BlockedTags", JSONArray()).put("ExcludedSubFolders", JSONArray()))

    // ---- items ----

    private fun visibleLibraries(user: User) = libraries.filter { user.libraries == null || it.getString("id") in user.libraries }

    private fun visibleItems(user: User): List<Item> {
        val allowed = visibleLibraries(user).map { it.getString("id") }.toSet()
        return items.values.filter { it.libraryId in allowed }
    }

    private fun visibleItem(user: User, id: String): Item? =
        visibleItems(user).firstOrNull { it.id == id } ?: visibleLibraries(user).firstOrNull { it.getString("id") == id }?.let { Item(libraryItem(it)) }

    private fun libraryItem(library: JSONObject) = JSONObject().put("Id", library.getString("id")).put("Name", library.getString("name"))
        .put("Type", "CollectionFolder").put("CollectionType", library.optString("collectionType")).put("IsFolder", true)
        .put("ServerId", serverId).put("ImageTags", JSONObject().put("Primary", tag(library.getString("id"), "Primary")))

    private fun descendants(parentId: String, pool: List<Item>): List<Item> {
        val children = pool.filter { it.parentId == parentId }
        return children + children.flatMap { descendants(it.id, pool) }
    }

    private fun itemsQuery(user: User, q: Map<String, String>): JSONObject {
        val pool = visibleItems(user)
        val parentId = q["ParentId"].orEmpty()
        val recursive = q["Recursive"].toBoolean()
        var rows: List<JSONObject> = when {
            q["Ids"] != null -> q.getValue("Ids").split(',').mapNotNull { id -> pool.firstOrNull { it.id == id } }.map { itemJson(user, it) }
            parentId.isBlank() && !recursive -> visibleLibraries(user).map(::libraryItem)
            parentId.isBlank() -> pool.map { itemJson(user, it) }
            recursive -> descendants(parentId, pool).map { itemJson(user, it) }
            else -> pool.filter { it.parentId == parentId }.map { itemJson(user, it) }
        }
        q["IncludeItemTypes"]?.takeIf { it.isNotBlank() }?.split(',')?.toSet()?.let { types -> rows = rows.filter { it.optString("Type") in types } }
        q["ExcludeItemTypes"]?.takeIf { it.isNotBlank() }?.split(',')?.toSet()?.let { types -> rows = rows.filter { it.optString("Type") !in types } }
        q["SearchTerm"]?.takeIf { it.isNotBlank() }?.let { term ->
            rows = rows.filter { it.optString("Name").contains(term, ignoreCase = true) || it.optString("SeriesName").contains(term, ignoreCase = true) }
        }
        val filters = q["Filters"].orEmpty().split(',').toSet()
        if (q["IsFavorite"] == "true" || "IsFavorite" in filters) rows = rows.filter { it.optJSONObject("UserData")?.optBoolean("IsFavorite") == true }
        if (q["IsPlayed"] == "true" || "IsPlayed" in filters) rows = rows.filter { it.optJSONObject("UserData")?.optBoolean("Played") == true }
        if (q["IsPlayed"] == "false" || "IsUnplayed" in filters) rows = rows.filter { it.optJSONObject("UserData")?.optBoolean("Played") != true }
        q["AnyProviderIdEquals"]?.takeIf { it.isNotBlank() }?.let { wanted ->
            val pairs = wanted.split(',').map { it.substringBefore('.').lowercase() to it.substringAfter('.') }
            rows = rows.filter { row ->
                val ids = row.optJSONObject("ProviderIds") ?: JSONObject()
                pairs.any { (k, v) -> ids.keys().asSequence().any { it.lowercase() == k && ids.optString(it) == v } }
            }
        }
        rows = sorted(rows, q["SortBy"].orEmpty(), q["SortOrder"] == "Descending")
        return page(rows, q)
    }

    private fun sorted(rows: List<JSONObject>, sortBy: String, descending: Boolean): List<JSONObject> {
        val keys = sortBy.split(',').filter { it.isNotBlank() }
        if (keys.isEmpty()) return rows
        val comparator = keys.map { key ->
            when (key) {
                "SortName" -> compareBy<JSONObject> { it.optString("SortName", it.optString("Name")).lowercase() }
                "DateCreated" -> compareBy<JSONObject> { it.optString("DateCreated") }
                "PremiereDate" -> compareBy<JSONObject> { it.optString("PremiereDate") }
                "ProductionYear" -> compareBy<JSONObject> { it.optInt("ProductionYear") }
                "DatePlayed" -> compareBy<JSONObject> { it.optJSONObject("UserData")?.optString("LastPlayedDate").orEmpty() }
                else -> compareBy<JSONObject> { it.optString(key) }
            }
        }.reduce { a, b -> a.then(b) }
        return rows.sortedWith(if (descending) comparator.reversed() else comparator)
    }

    private fun page(rows: List<JSONObject>, q: Map<String, String>): JSONObject {
        val start = q["StartIndex"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q["Limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        return JSONObject().put("Items", JSONArray(rows.drop(start).take(limit))).put("TotalRecordCount", rows.size).put("StartIndex", start)
    }

    /**
     * Every stored field (Overview, People, MediaSources, MediaStreams, ProviderIds) is returned
     * whatever Fields asks for, whereas Emby's item lists leave most optional fields out unless
     * Fields names them.
     */
    private fun itemJson(user: User, item: Item): JSONObject {
        val json = JSONObject(item.json.toString())
        json.remove("_library")
        if (item.type == "Series") json.put("ChildCount", items.values.count { it.parentId == item.id })
        return json.put("UserData", userDataJson(data(user.id, item.id)))
    }

    private fun userDataJson(d: UserData) = JSONObject()
        .put("IsFavorite", d.favorite).put("Played", d.played).put("PlaybackPositionTicks", d.positionTicks).put("PlayCount", d.playCount)
        .apply { d.lastPlayed?.let { put("LastPlayedDate", it.toString()) } }

    // ---- images ----

    private fun image(exchange: HttpExchange, id: String, type: String) {
        val wide = type == "Backdrop" || type == "Thumb"
        val (w, h) = if (wide) 640 to 360 else 200 to 300
        val picture = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = picture.createGraphics()
        g.color = Color(id.hashCode() or 0x404040)
        g.fillRect(0, 0, w, h)
        g.dispose()
        val out = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun tag(id: String, type: String) = MessageDigest.getInstance("MD5").digest("$id/$type".toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        /** stubs/emby-library.json, looked up from the working directory upwards. */
        fun defaultLibrary(): JSONObject {
            val file = generateSequence(File("").absoluteFile) { it.parentFile }
                .map { File(it, "stubs/emby-library.json") }.firstOrNull { it.isFile }
                ?: error("stubs/emby-library.json not found")
            return JSONObject(file.readText())
        }

        private fun objects(array: JSONArray): List<JSONObject> = List(array.length()) { array.getJSONObject(it) }

        fun send(exchange: HttpExchange, status: Int, json: JSONObject) = sendText(exchange, status, json.toString())

        fun sendText(exchange: HttpExchange, status: Int, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
