/*
 * Wraps the Emby HTTP API as suspend calls that run on Dispatchers.IO and return parsed models.
 * authenticate turns credentials into an EmbySession. Every later call takes that session for its
 * server URL, user id, device id and access token. Each call builds its URL with endpoint and
 * addQuery and goes through request or requestArray, which add the authorization headers, parse
 * the reply and throw EmbyApiException on any non-2xx status. List queries go through
 * fetchItemsPaged, which reads pages of 200 through fetchItemsPagedWithTypes and fetchItemsPage
 * and collapses duplicates by item id.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * All requests share this one OkHttp client; the default one retries on connection failures.
 */
class EmbyApi(
    private val client: OkHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(true).build()
) {
    internal var versionLabelCache: EmbyVersionLabelCache? = null

    /**
     * Normalizes the URL, then posts the credentials with no session. The result is kept only if
     * the reply has a User object and a non-blank AccessToken. Otherwise EmbyApiException is
     * thrown. The display name falls back to the username that was typed.
     */
    suspend fun authenticate(serverUrl: String, username: String, password: String, allowUnrestrictedServer: Boolean = false): EmbySession = withContext(Dispatchers.IO) {
        val normalized = normalizeServerUrl(serverUrl, allowUnrestrictedServer)
        val url = endpoint(normalized, "Users/AuthenticateByName")
        val body = JSONObject()
            .put("Username", username)
            .put("", password)
        val deviceId = DEVICE_ID
        // With a null session, authorizationHeader leaves out the Token part and no X-Emby-Token
        // header is sent.
        val root = request(url, "POST", body, session = null, deviceId = deviceId)
        val user = root.optJSONObject("User") ?: throw EmbyApiException("Emby 未返回用户信息")
        val token = root.optString("AccessToken")
        if (token.isBlank()) throw EmbyApiException("Emby 登录成功但没有返回访问令牌")
        EmbySession(
            normalized,
            token,
            user.optString(""),
            user.optString("Name", username),
            deviceId
        )
    }

    /**
     * Merges three server sources, keyed by library id. Views goes in first with plain put.
     * VirtualFolders and the Items query then use putIfAbsent, so the earliest source wins for an
     * id they share. Each source's failure counts as empty, except for cancellation and 401. The
     * last IOException is kept so it can be reported if nothing at all comes back.
     */
    suspend fun libraries(session: EmbySession): List<EmbyLibrary> = withContext(Dispatchers.IO) {
        var ioError: IOException? = null
        val all = linkedMapOf<String, EmbyLibrary>()
        runCatching {
            parseEmbyLibraries(
                request(endpoint(session.serverUrl, "Users/${session.userId}/Views"), "GET", null, session)
            )
        }.getOrElse { error ->
            if (error is IOException) ioError = error
            // A 401 is rethrown here, so an expired session surfaces instead of producing a
            // partial list.
            emptyUnlessExpired(error)
        }.forEach { library -> all[library.id] = library }
        runCatching {
            parseEmbyVirtualFolders(
                requestArray(endpoint(session.serverUrl, "Library/VirtualFolders"), session)
            )
        }.getOrElse { error ->
            if (error is IOException) ioError = error
            emptyUnlessExpired(error)
        }.forEach { library -> all.putIfAbsent(library.id, library) }
        runCatching {
            val url = addQuery(
                endpoint(session.serverUrl, "Users/${session.userId}/Items"),
                mapOf(
                    "Recursive" to "false",
                    "IncludeItemTypes" to "CollectionFolder,UserView,Folder",
                    "Fields" to "CollectionType",
                    "SortBy" to "SortName",
                    "Limit" to "500"
                )
            )
            parseEmbyLibraries(request(url, "GET", null, session))
        }.getOrElse { error ->
            if (error is IOException) ioError = error
            emptyUnlessExpired(error)
        }.forEach { library -> all.putIfAbsent(library.id, library) }
        // If all three sources fail with IOException, the one from the Items query is thrown,
        // because it was recorded last. If all three succeed but are empty, the permission message
        // is thrown.
        if (all.isEmpty()) throw ioError ?: EmbyApiException("Emby 没有返回可见媒体库，请检查账号权限")
        // Watch playlists are dropped. Names found in PREFERRED_LIBRARY_ORDER come first, in that
        // list's order, and all other names follow alphabetically.
        all.values
            .filterNot { isWatchPlaylist(it) }
            .sortedWith(compareBy<EmbyLibrary> { preferredLibraryRank(it.name) }.thenBy { it.name })
    }

    /** Hash over the total item count and the newest items, used to notice library changes. */
    internal suspend fun watchSignature(session: EmbySession): String = withContext(Dispatchers.IO) {
        // Asks for only the 16 most recently created items, without images or user data, but with
        // the total count enabled, because the count is part of the fingerprint.
        val url = addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items"),
            mapOf(
                "Recursive" to "true",
                "IncludeItemTypes" to "Movie,Series,Episode,Video",
                "Limit" to "16",
                "SortBy" to "DateCreated",
                "SortOrder" to "Descending",
                "Fields" to "DateCreated,DateLastSaved,DateLastMediaAdded",
                "EnableImages" to "false",
                "EnableUserData" to "false",
                "EnableTotalRecordCount" to "true"
            )
        )
        val root = request(url, "GET", null, session)
        // require throws IllegalArgumentException when the count is missing or negative, so the
        // signature never silently leaves the count out.
        require(root.has("TotalRecordCount") && root.optLong("TotalRecordCount", -1) >= 0) { "" }
        val latest = root.optJSONArray("Items") ?: throw EmbyApiException("")
        // The fingerprint is the count, then for each item a '|' followed by five field values,
        // each ending in ';'. Missing fields become empty strings, so every field keeps its
        // position.
        val fingerprint = buildString {
            append(root.getLong("TotalRecordCount"))
            repeat(latest.length()) { index ->
                val item = latest.getJSONObject(index)
                append('|')
                listOf("", "Type", "DateCreated", "DateLastSaved", "DateLastMediaAdded").forEach { key ->
                    append(item.optString(key))
                    append(';')
                }
            }
        }
        // Produces 64 lowercase hex characters. Masking with 0xff stops negative bytes from being
        // printed with sign extension: byte -128 becomes 0x80 and is printed as "80".
        MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Uses the default MEDIA_ITEM_TYPES. With a parent and no search term, fetchItemsPage sends
     * Recursive=false, so only direct children are returned.
     */
    suspend fun items(session: EmbySession, parentId: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        fetchItemsPaged(session, parentId, "")
    }

    /** Counts a library's media items without downloading their metadata. */
    suspend fun libraryItemCount(session: EmbySession, libraryId: String): Int? = withContext(Dispatchers.IO) {
        // Limit 0 asks only for the count, so the response carries no item metadata.
        val url = addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items"),
            mapOf(
                "ParentId" to libraryId,
                "Recursive" to "true",
                "IncludeItemTypes" to "Movie,Series,Video,BoxSet",
                "Limit" to "0",
                "EnableTotalRecordCount" to "true",
                "EnableImages" to "false"
            )
        )
        // An absent count reads as -1, which is returned as null rather than as zero.
        request(url, "GET", null, session).optInt("TotalRecordCount", -1).takeIf { it >= 0 }
    }

    /**
     * Fetches the 12 newest items and then keeps only Movie, Series, Video and BoxSet, so a
     * section can hold fewer than 12 even when TotalRecordCount is larger.
     */
    internal suspend fun libraryPreview(session: EmbySession, library: EmbyLibrary): EmbyLibrarySection = withContext(Dispatchers.IO) {
        val url = addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items"),
            mapOf(
                "ParentId" to library.id,
                "Recursive" to "true",
                "IncludeItemTypes" to LIBRARY_MEDIA_TYPES,
                "SortBy" to "DateCreated,SortName",
                "SortOrder" to "Descending",
                "Fields" to "DateCreated,PremiereDate,ProviderIds",
                "Limit" to "12",
                "EnableTotalRecordCount" to "true"
            )
        )
        val root = request(url, "GET", null, session)
        EmbyLibrarySection(
            library,
            parseItems(root, session).filter { it.isLibraryMedia() },
            true,
            root.optInt("TotalRecordCount", -1).takeIf { it >= 0 }
        )
    }

    /**
     * Tries a recursive, type-filtered listing first. If that yields no library media, it reads
     * the library's direct children with the default types and applies the same filter to them.
     */
    suspend fun libraryItems(session: EmbySession, libraryId: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val recursiveMedia = fetchItemsPaged(
            session = session,
            parentId = libraryId,
            searchTerm = "",
            includeItemTypes = LIBRARY_MEDIA_TYPES,
            recursive = true
        ).filter { it.isLibraryMedia() }
        recursiveMedia.ifEmpty {
            fetchItemsPaged(session, libraryId, "").filter { it.isLibraryMedia() }
        }
    }

    /**
     * No parent is given, so the query spans every library and the server returns only items
     * marked as favorites.
     */
    suspend fun favoriteItems(session: EmbySession): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        fetchItemsPaged(
            session = session,
            parentId = "",
            searchTerm = "",
            includeItemTypes = FAVORITE_ITEM_TYPES,
            recursive = true,
            favoritesOnly = true
        )
    }

    /**
     * Searches by name for Series anywhere below the given library.
     */
    internal suspend fun resumeSeriesInLibrary(session: EmbySession, libraryId: String, name: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        fetchItemsPaged(
            session = session,
            parentId = libraryId,
            searchTerm = name,
            includeItemTypes = "Series",
            recursive = true
        )
    }

    /**
     * Returns up to 100 partly watched videos, most recently played first, with one image per
     * type. Each entry is parsed by parseItem.
     */
    suspend fun resumeItems(session: EmbySession): List<EmbyHistoryEntry> = withContext(Dispatchers.IO) {
        val url = addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items/Resume"),
            mapOf(
                "MediaTypes" to "Video",
                "Recursive" to "true",
                "SortBy" to "DatePlayed",
                "SortOrder" to "Descending",
                "Fields" to ITEM_FIELDS,
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "ImageTypeLimit" to "1",
                "EnableTotalRecordCount" to "false",
                "Limit" to "100"
            )
        )
        parseEmbyResumeEntries(request(url, "GET", null, session), session, ::parseItem)
    }

    /**
     * The term is trimmed first. If the trimmed term is blank, no SearchTerm is sent, and the
     * recursive query returns every item of the search types.
     */
    suspend fun search(session: EmbySession, term: String): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val query = term.trim()
        val groups = fetchItemsPaged(
            session = session,
            parentId = "",
            searchTerm = query,
            includeItemTypes = SEARCH_ITEM_TYPES,
            recursive = true
        )
        groups.filterEmbySearchPosters()
    }

    /**
     * The series flag switches the type filter between Series and Movie,Video within one library.
     */
    internal suspend fun versionItemsInLibrary(session: EmbySession, libraryId: String, term: String, series: Boolean): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        val types = if (series) "Series" else "Movie,Video"
        fetchItemsPaged(session, libraryId, term, types, recursive = true)
    }

    /**
     * Loads one item with the full ITEM_FIELDS set. The id is placed into the path as given.
     */
    suspend fun itemDetails(session: EmbySession, itemId: String): EmbyMediaItem = withContext(Dispatchers.IO) {
        val url = addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items/$itemId"),
            mapOf("Fields" to ITEM_FIELDS)
        )
        parseItem(request(url, "GET", null, session), session)
    }

    /**
     * Lists direct Season children, drops non-positive index numbers, removes duplicates and sorts
     * the rest. For example, [2, 0, 1, 2] becomes [1, 2].
     */
    internal suspend fun seasonNumbers(session: EmbySession, seriesId: String): List<Int> = withContext(Dispatchers.IO) {
        fetchItemsPaged(session, seriesId, "", includeItemTypes = "Season", recursive = false)
            .map { it.indexNumber }
            .filter { it > 0 }
            .distinct()
            .sorted()
    }

    /**
     * Seasons without a positive index sort after numbered ones, then by name. So Specials(0), 1
     * and 2 come out as 1, 2, Specials. Episodes are then fetched one season after another, so N
     * seasons cost at least N+1 paged queries.
     */
    suspend fun seriesDetails(session: EmbySession, seriesId: String): List<EmbySeason> = withContext(Dispatchers.IO) {
        fetchItemsPaged(session, seriesId, "", includeItemTypes = "Season", recursive = false)
            .sortedWith(compareBy<EmbyMediaItem>({ it.indexNumber.takeIf { value -> value > 0 } ?: Int.MAX_VALUE }, { it.name }))
            .map { season ->
                EmbySeason(
                    season.id,
                    season.name,
                    season.indexNumber,
                    season.posterUrl,
                    fetchItemsPaged(session, season.id, "", includeItemTypes = "Episode", recursive = false)
                        .sortedWith(compareBy<EmbyMediaItem>({ it.indexNumber.takeIf { value -> value > 0 } ?: Int.MAX_VALUE }, { it.name }))
                )
            }
    }

    /**
     * The access token goes into the query as api_key, so the URL alone authorizes the image
     * request. A blank tag is left out.
     */
    fun imageUrl(
        session: EmbySession,
        itemId: String,
        imageTag: String,
        imageType: String = "Primary",
        maxHeight: Int = 420,
        maxWidth: Int? = null
    ): String = addQuery(
        endpoint(session.serverUrl, "Items/$itemId/Images/$imageType"),
        buildMap {
            // Only one size bound is ever sent. maxWidth=300 sends only maxWidth=300, while the
            // defaults send maxHeight=420.
            if (maxWidth != null) put("maxWidth", maxWidth.toString()) else put("maxHeight", maxHeight.toString())
            put("api_key", session.accessToken)
            if (imageTag.isNotBlank()) put("tag", imageTag)
        }
    )

    /**
     * POST marks the item as a favorite and DELETE removes the mark. The server's JSON is
     * returned, or an empty object if the reply isn't JSON.
     */
    suspend fun setFavorite(session: EmbySession, itemId: String, favorite: Boolean): JSONObject = withContext(Dispatchers.IO) {
        val url = endpoint(session.serverUrl, "Users/${session.userId}/FavoriteItems/$itemId")
        val method = if (favorite) "POST" else "DELETE"
        request(url, method, null, session)
    }

    suspend fun setPlayed(session: EmbySession, itemId: String, played: Boolean): JSONObject = withContext(Dispatchers.IO) {
        val url = endpoint(session.serverUrl, "Users/${session.userId}/PlayedItems/$itemId")
        request(url, if (played) "POST" else "DELETE", null, session)
    }

    /** Falls back to an unfiltered query when the type filter yields nothing. */
    private suspend fun fetchItemsPaged(
        session: EmbySession,
        parentId: String,
        searchTerm: String,
        includeItemTypes: String = MEDIA_ITEM_TYPES,
        recursive: Boolean? = null,
        favoritesOnly: Boolean = false
    ): List<EmbyMediaItem> {
        val typed = fetchItemsPagedWithTypes(session, parentId, searchTerm, includeItemTypes, recursive, favoritesOnly)
        // A blank type list is already unfiltered, so repeating the query would be pointless. Any
        // other empty typed result costs a second full paged query without IncludeItemTypes.
        if (typed.isNotEmpty() || includeItemTypes.isBlank()) return typed
        return fetchItemsPagedWithTypes(session, parentId, searchTerm, "", recursive, favoritesOnly)
    }

    /**
     * Collects the items into an insertion-ordered map keyed by id. Repeats across pages overwrite
     * earlier entries but keep their first position. The total is capped at MAX_PAGE_COUNT ×
     * PAGE_SIZE = 20,000 items.
     */
    private suspend fun fetchItemsPagedWithTypes(
        session: EmbySession,
        parentId: String,
        searchTerm: String,
        includeItemTypes: String,
        recursive: Boolean?,
        favoritesOnly: Boolean
    ): List<EmbyMediaItem> {
        val items = linkedMapOf<String, EmbyMediaItem>()
        var startIndex = 0
        var totalRecordCount: Int? = null
        repeat(MAX_PAGE_COUNT) {
            val page = fetchItemsPage(
                session = session,
                parentId = parentId,
                searchTerm = searchTerm,
                includeItemTypes = includeItemTypes,
                recursive = recursive,
                favoritesOnly = favoritesOnly,
                startIndex = startIndex
            )
            // An empty page ends the loop at once, including on the very first request.
            if (page.items.isEmpty()) return items.values.toList()
            val beforeCount = items.size
            page.items.forEach { item -> items[item.id] = item }
            val pageTotalRecordCount = page.totalRecordCount
            // Keeps the last reported total when a later page leaves it out.
            if (pageTotalRecordCount != null) totalRecordCount = pageTotalRecordCount
            // The offset advances by the number of items actually received, for example 0, then
            // 200, then 400.
            val nextStartIndex = startIndex + page.items.size
            val hasMore = continueEmbyPage(
                page.items.size,
                nextStartIndex,
                totalRecordCount,
                items.size - beforeCount
            )
            // Stops when continueEmbyPage says no or the offset did not advance, so a stuck index
            // can't repeat the same request.
            if (!hasMore || nextStartIndex <= startIndex) return items.values.toList()
            startIndex = nextStartIndex
        }
        return items.values.toList()
    }

    private suspend fun fetchItemsPage(
        session: EmbySession,
        parentId: String,
        searchTerm: String,
        includeItemTypes: String,
        recursive: Boolean?,
        favoritesOnly: Boolean,
        startIndex: Int
    ): EmbyItemPage {
        val options = buildMap {
            // When recursive is null, Recursive is true only while searching or when there is no
            // parent. For example, items(session, "abc") sends Recursive=false.
            put("Recursive", (recursive ?: (searchTerm.isNotBlank() || parentId.isBlank())).toString())
            put("SortBy", "SortName")
            put("SortOrder", "Ascending")
            put("Fields", ITEM_FIELDS)
            put("Limit", PAGE_SIZE.toString())
            put("StartIndex", startIndex.toString())
            // The optional filters are added only when set, so a blank parent, search term or type
            // list leaves its parameter out entirely.
            if (parentId.isNotBlank()) put("ParentId", parentId)
            if (searchTerm.isNotBlank()) put("SearchTerm", searchTerm)
            if (includeItemTypes.isNotBlank()) put("IncludeItemTypes", includeItemTypes)
            if (favoritesOnly) put("IsFavorite", "true")
        }
        val url = addQuery(endpoint(session.serverUrl, "Users/${session.userId}/Items"), options)
        val root = request(url, "GET", null, session)
        // An absent TotalRecordCount becomes null, and paging then relies on page sizes alone.
        val totalRecordCount = root.optInt("TotalRecordCount", -1).takeIf { it >= 0 }
        return EmbyItemPage(parseItems(root, session), totalRecordCount)
    }

    /**
     * A missing Items array gives an empty list. Non-object entries are skipped, and items with a
     * blank id are dropped, which matters because paging deduplicates by id.
     */
    private fun parseItems(root: JSONObject, session: EmbySession): List<EmbyMediaItem> {
        val arr = root.optJSONArray("Items") ?: JSONArray()
        val result = mutableListOf<EmbyMediaItem>()
        for (index in 0 until arr.length()) {
            val item = arr.optJSONObject(index) ?: continue
            val parsed = parseItem(item, session)
            if (parsed.id.isNotBlank()) result += parsed
        }
        return result
    }

    /**
     * A case-insensitive match on the same four types as LIBRARY_MEDIA_TYPES.
     */
    private fun EmbyMediaItem.isLibraryMedia(): Boolean =
        type.equals("Movie", true) || type.equals("Series", true) || type.equals("Video", true) || type.equals("BoxSet", true)

    private fun EmbyMediaItem.isFolderLike(): Boolean =
        type.equals("Folder", true) || type.equals("CollectionFolder", true)

    /**
     * Exposed as a function so resumeItems can hand it over as a function reference.
     */
    internal fun parseItem(item: JSONObject, session: EmbySession): EmbyMediaItem = parseEmbyMediaItem(item, session)

    /**
     * Sends a GET to any server path; blank parameter values are dropped by addQuery.
     */
    internal suspend fun hybridRaw(session: EmbySession, path: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        request(addQuery(endpoint(session.serverUrl, path), params), "GET", null, session)
    }

    /**
     * deviceId defaults to the session's device id, or to DEVICE_ID when there is no session. A
     * body that isn't JSON, such as an empty success reply, yields an empty JSONObject. Any
     * non-2xx status throws EmbyApiException with the server's Message and the status code.
     */
    internal suspend fun request(url: String, method: String, body: JSONObject?, session: EmbySession?, deviceId: String = session?.deviceId ?: DEVICE_ID): JSONObject {
        // OkHttp refuses a POST without a body, so a bodyless POST (favourite / played marks) sends an empty one.
        val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE) ?: if (method == "POST") "".toRequestBody(JSON_MEDIA_TYPE) else null
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "")
            .header("X-Emby-Authorization", authorizationHeader(session?.accessToken, deviceId))
        val token = session?.accessToken
        // The token is sent twice, in the authorization header and in X-Emby-Token, and only when
        // it is non-blank.
        if (!token.isNullOrBlank()) builder.header("X-Emby-Token", token)
        val request = builder.method(method, requestBody).build()
        val response = client.newCall(request).awaitEmbyBody()
        val text = response.text
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        // The status is checked after parsing, so the server's Message can go into the exception.
        if (response.code !in 200..299) {
            throw EmbyApiException(json.optString("Message", "${response.code})"), response.code)
        }
        return json
    }

    /**
     * Used for endpoints that answer with a top-level JSON array. It always sends the session
     * token. A success reply that isn't an array gives an empty JSONArray.
     */
    private suspend fun requestArray(url: String, session: EmbySession): JSONArray {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "")
            .header("X-Emby-Authorization", authorizationHeader(session.accessToken, session.deviceId))
            .header("X-Emby-Token", session.accessToken)
            .get()
            .build()
        val response = client.newCall(request).awaitEmbyBody()
        val text = response.text
        if (response.code !in 200..299) {
            val message = runCatching { JSONObject(text) }.getOrNull()
                ?.optString("Message", "${response.code})")
                ?: "${response.code})"
            throw EmbyApiException(message, response.code)
        }
        return runCatching { JSONArray(text) }.getOrDefault(JSONArray())
    }

    /** Swallows a failure as an empty result, except cancellation and an expired session (401). */
    private fun <T> emptyUnlessExpired(error: Throwable): List<T> {
        // Coroutine cancellation must pass through the runCatching blocks in libraries; if it were
        // swallowed, a cancelled job would keep issuing requests.
        if (error is CancellationException) throw error
        if (error is EmbyApiException && error.statusCode == 401) throw error
        return emptyList()
    }

    /**
     * Client, Device and Version are fixed. A null or blank token leaves out the Token part, so
     * the header ends right after Version.
     */
    private fun authorizationHeader(token: String?, deviceId: String?): String {
        val tokenPart = token?.takeIf { it.isNotBlank() }?.let { ", Token=\"$it\"" }
        return "MediaBrowser Client=\"HDSky\", Device=\"Android\", DeviceId=\"$deviceId\", Version=\"0.1.0\"" + (tokenPart ?: "")
    }

    /**
     * Builds a Primary image URL at the default height of 420, using the item's PrimaryImageTag.
     */
    internal fun imageUrl(session: EmbySession, item: JSONObject): String =
        imageUrl(session, item.optString(""), item.optString("PrimaryImageTag"))

    /**
     * toHttpUrl throws IllegalArgumentException on a malformed base URL. Blank values are dropped
     * and OkHttp encodes the rest. For example, {"Limit":"0","tag":""} adds only Limit=0.
     */
    internal fun addQuery(url: String, params: Map<String, String>): String {
        val builder = url.toHttpUrl().newBuilder()
        params.filterValues { it.isNotBlank() }.forEach { (key, value) ->
            builder.addQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    /**
     * Joins the server URL and the path with a single "/".
     */
    internal fun endpoint(serverUrl: String, path: String): String =
        serverUrl.trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())

    /**
     * Chooses the unrestricted or the allowed-URL normalizer. Both are given the same prompt
     * message for empty input.
     */
    private fun normalizeServerUrl(rawUrl: String, allowUnrestrictedServer: Boolean = false): String {
        if (allowUnrestrictedServer) {
            return normalizeUnrestrictedEmbyUrl(rawUrl, "请输入 Emby 服务器地址")
        }
        return normalizeAllowedEmbyUrl(rawUrl, false, "请输入 Emby 服务器地址")
    }

    /**
     * Matches the trimmed name case-insensitively. Unmatched names get the list size, which places
     * them after every preferred name.
     */
    private fun preferredLibraryRank(name: String): Int {
        val trimmed = name.trim()
        val index = PREFERRED_LIBRARY_ORDER.indexOfFirst { trimmed.equals(it, ignoreCase = true) }
        return if (index >= 0) index else PREFERRED_LIBRARY_ORDER.size
    }

    /**
     * totalRecordCount is null when the server leaves the count out.
     */
    private data class EmbyItemPage(
        val items: List<EmbyMediaItem>,
        val totalRecordCount: Int?
    )

    companion object {
        private const val DEVICE_ID = ""

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Together with MAX_PAGE_COUNT this caps one paged listing at 20,000 items.
         */
        private const val PAGE_SIZE = 200
        private const val MAX_PAGE_COUNT = 100
        /**
         * The default type filter for fetchItemsPaged. It includes containers and audio types, not
         * just video.
         */
        private const val MEDIA_ITEM_TYPES = "Movie,Series,Season,Episode,Video,BoxSet,Folder,CollectionFolder,MusicAlbum,Audio,MusicArtist"
        private const val LIBRARY_MEDIA_TYPES = "Movie,Series,Video,BoxSet"
        private const val FAVORITE_ITEM_TYPES = "Movie,Series,Episode,Video,BoxSet"
        private const val SEARCH_ITEM_TYPES = "Movie,Series,Video,BoxSet"

        /**
         * Requested by every paged listing, by itemDetails and by resumeItems, so
         * parseEmbyMediaItem receives the same field set each time.
         */
        private const val ITEM_FIELDS = "Overview,PrimaryImageAspectRatio,ProductionYear,PremiereDate,DateCreated,Path,RunTimeTicks,MediaSources,MediaStreams,Container,VideoType,SortName,IndexNumber,ParentIndexNumber,SeriesId,SeriesName,People,UserData,ImageTags,PrimaryImageTag,BackdropImageTags,ParentBackdropItemId,ParentBackdropImageTags,ParentThumbItemId,ParentThumbImageTag"
        private val PREFERRED_LIBRARY_ORDER = listOf("", "", "", "")
    }

}
