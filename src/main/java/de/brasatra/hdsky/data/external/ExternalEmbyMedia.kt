/*
 * Reads library lists, paged titles, item details and poster bitmaps from an Emby server for a
 * user, using the session that the binding function returns for the user id and account id. Every
 * public call runs inside withSession. It fails with status 401 when no session is bound, or when
 * the bound session differs once the request finishes, so a result fetched under a replaced
 * session is dropped. A routeUrl, when given, replaces only the session's server URL for that one
 * request. Raw JSON rows become ExternalLibrary and ExternalTitle values through objects and
 * title.
 */
package de.brasatra.hdsky.data.external

import android.graphics.Bitmap
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExternalEmbyMedia(
    private val client: ExternalEmbyClient,
    private val binding: (Long, String) -> EmbySession?
) {
    suspend fun libraries(
        uid: Long,
        server: ExternalEmbyAccount,
        routeUrl: String? = null
    ): List<ExternalLibrary> = withSession(uid, server) { base ->
        val session = base.copy(serverUrl = routeUrl ?: base.serverUrl)
        // The views endpoint is tried first. Status 400, 404, 405 or 501, or unparseable JSON,
        // yields an empty list so the folder fallback runs, while any other error propagates.
        var rows = try {
            objects(client.views(session))
        } catch (error: CancellationException) {
            // Cancellation propagates unchanged and never ends in an empty library list.
            throw error
        } catch (error: ExternalEmbyError) {
            if (error.status in setOf(400, 404, 405, 501)) emptyList() else throw error
        } catch (_: JSONException) {
            emptyList()
        }
        // Servers without a usable views endpoint: list the user's top-level folders instead
        if (rows.isEmpty()) {
            rows = objects(client.read(session, listOf("Users", session.userId, "Items"), mapOf("Recursive" to "false", "IncludeItemTypes" to "CollectionFolder,UserView,Folder", "Limit" to "500")).getJSONArray("Items"))
        }
        // Rows without an Id and playlist collections (matched case-insensitively) are skipped,
        // and blank names get a fixed fallback label. For duplicate ids, the first row wins.
        rows.mapNotNull { row -> row.optString("Id").takeIf { it.isNotBlank() }?.let { id -> if (row.optString("CollectionType").equals("playlists", true)) null else ExternalLibrary(id, row.optString("Name").ifBlank { "媒体库" }) } }.distinctBy { it.id }
    }

    suspend fun page(
        uid: Long,
        server: ExternalEmbyAccount,
        libraryId: String? = null,
        start: Int = 0,
        limit: Int = 48,
        routeUrl: String? = null,
        query: String = ""
    ): ExternalMediaPage = withSession(uid, server) { base ->
        val params = mutableMapOf("Recursive" to "true", "IncludeItemTypes" to "Movie,Series,Video,BoxSet", "Fields" to "DateCreated,PremiereDate", "SortBy" to "DateCreated,SortName", "SortOrder" to "Descending", "StartIndex" to start.toString(), "Limit" to limit.toString())
        // ParentId limits the search to one library; without it, all of the user's matching items
        // are listed.
        libraryId?.let { params["ParentId"] = it }
        if (query.isNotBlank()) params["SearchTerm"] = query
        val response = client.read(base.copy(serverUrl = routeUrl ?: base.serverUrl), listOf("Users", base.userId, "Items"), params)
        val rows = response.getJSONArray("Items")
        ExternalMediaPage(
            titles = objects(rows).mapNotNull(::title),
            count = response.optInt("TotalRecordCount", -1).takeIf { it >= 0 },
            next = (start + rows.length()).takeIf {
                // When TotalRecordCount is known, next exists only while start plus rows returned
                // stays below it; for example, start 48 with 48 rows and a total of 100 gives next
                // 96. Without a total, a full page is taken as a sign that more may follow. An
                // empty page always ends paging.
                rows.length() > 0 && (response.optInt("TotalRecordCount", -1).let { total -> if (total >= 0) it < total else rows.length() >= limit })
            }
        )
    }

    /**
     * Uses the account's own server URL with no route override; a row without an Id raises status
     * 422.
     */
    suspend fun detail(uid: Long, item: ExternalMediaRef): ExternalTitle = withSession(uid, item.server) { base ->
        title(client.read(base, listOf("Users", base.userId, "Items", item.title.id))) ?: throw ExternalEmbyError(422)
    }

    suspend fun poster(
        uid: Long,
        item: ExternalMediaRef,
        routeUrl: String? = null,
        landscape: Boolean = false
    ): Bitmap = withSession(uid, item.server) { base ->
        client.poster(base.copy(serverUrl = routeUrl ?: base.serverUrl), item.title.id, landscape) ?: throw ExternalEmbyError(404)
    }

    internal suspend fun <T> withSession(
        uid: Long,
        server: ExternalEmbyAccount,
        block: suspend (EmbySession) -> T
    ): T {
        val session = binding(uid, server.id) ?: throw ExternalEmbyError(401)
        val result = block(session)
        // Throws if the coroutine was cancelled during the block, before the session is compared
        // again.
        coroutineContext.ensureActive()
        // Discard the result if the bound session changed while the block was running
        if (binding(uid, server.id) != session) throw ExternalEmbyError(401)
        return result
    }

    internal fun title(row: JSONObject): ExternalTitle? {
        val id = row.optString("Id").takeIf { it.isNotBlank() } ?: return null
        // The year comes from a positive ProductionYear, otherwise from the first four characters
        // of PremiereDate when they are all digits ("2019-05-01" gives "2019"), otherwise it is
        // empty.
        return ExternalTitle(id, row.optString("Name").ifBlank { "未命名" }, row.optInt("ProductionYear").takeIf { it > 0 }?.toString() ?: row.optString("PremiereDate").take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty(), row.optString("Type"), summary = row.optString("Overview"), date = row.optString("DateCreated"))
    }

    /**
     * Elements that are not JSON objects are dropped instead of failing the whole array.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull(array::optJSONObject)
}
