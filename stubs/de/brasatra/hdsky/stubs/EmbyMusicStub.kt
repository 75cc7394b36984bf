package de.brasatra.hdsky.stubs

// Stand-in addition for the music room: puts a music library (artist, album, audio tracks) into an
// EmbyStub and answers the calls the music client makes beyond EmbyStub's own: Audio/{id}/stream (a WAV tone with
// Range, via EmbyPlaybackStub.serveRange), POST Playlists?Name&Ids&UserId (creates a playlist item) and
// POST Playlists/{id}/Items?Ids&UserId (adds entries). Playlist entries are kept in [playlists], in memory.

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class EmbyMusicStub(private val emby: EmbyStub, private val seconds: Int = 5) {
    /** playlist id -> entry ids, in order. */
    val playlists = linkedMapOf<String, MutableList<String>>()

    fun install(): EmbyMusicStub = apply {
        emby.libraries += JSONObject().put("id", LIBRARY).put("name", "音乐").put("collectionType", "music").put("locations", JSONArray().put("/media/music"))
        emby.add(item("artist-1", "月光乐队", "MusicArtist", LIBRARY, folder = true))
        emby.add(item("album-1", "夜航", "MusicAlbum", LIBRARY, folder = true).apply {
            json.put("AlbumArtist", "月光乐队").put("Artists", JSONArray().put("月光乐队"))
                .put("ArtistItems", JSONArray().put(JSONObject().put("Id", "artist-1").put("Name", "月光乐队")))
        })
        listOf("track-1" to "第一首", "track-2" to "第二首", "track-3" to "第三首").forEachIndexed { index, (id, name) ->
            emby.add(item(id, name, "Audio", "album-1").apply {
                json.put("Album", "夜航").put("AlbumArtist", "月光乐队").put("Artists", JSONArray().put("月光乐队"))
                    .put("IndexNumber", index + 1).put("ParentIndexNumber", 1).put("MediaType", "Audio").put("Container", "wav")
                    .put("RunTimeTicks", seconds * 10_000_000L).put("DateCreated", "2024-02-0${index + 1}T00:00:00Z")
                    .put("ArtistItems", JSONArray().put(JSONObject().put("Id", "artist-1").put("Name", "月光乐队")))
            })
        }
        val previous = emby.fallback
        val tone = EmbyPlaybackStub.wavTone(seconds)
        emby.fallback = { exchange ->
            val path = exchange.requestURI.path.removePrefix("/emby").trimStart('/')
            val parts = path.split('/')
            val query = query(exchange)
            when {
                // Every Audio id in emby.items gets the same generated tone, whatever its track or
                // Container says, unlike Emby, which streams each item's own file.
                parts.size == 3 && parts[0] == "Audio" && parts[2] == "stream" && emby.items.containsKey(parts[1]) ->
                    EmbyPlaybackStub.serveRange(exchange, tone, "audio/wav")
                exchange.requestMethod == "POST" && path == "Playlists" -> {
                    val id = "playlist-" + UUID.randomUUID().toString().take(8)
                    emby.add(item(id, query["Name"].orEmpty(), "Playlist", LIBRARY, folder = true))
                    // Entries are kept only in playlists, not as items whose ParentId is the
                    // playlist, so Users/{uid}/Items?ParentId=<playlist id> on EmbyStub returns
                    // none of them, unlike Emby, which lists a playlist's entries as its children.
                    playlists[id] = query["Ids"].orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
                    EmbyStub.send(exchange, 200, JSONObject().put("Id", id).put("Name", query["Name"]))
                }
                exchange.requestMethod == "POST" && parts.size == 3 && parts[0] == "Playlists" && parts[2] == "Items" && parts[1] in playlists -> {
                    playlists.getValue(parts[1]) += query["Ids"].orEmpty().split(',').filter { it.isNotBlank() }
                    exchange.sendResponseHeaders(204, -1)
                }
                previous != null -> previous(exchange)
                else -> EmbyStub.send(exchange, 404, JSONObject().put("Message", "Not found: $path"))
            }
        }
    }

    private fun item(id: String, name: String, type: String, parentId: String, folder: Boolean = false) = EmbyStub.Item(
        JSONObject().put("Id", id).put("Name", name).put("Type", type).put("ServerId", emby.serverId).put("SortName", name)
            .put("ParentId", parentId).put("_library", LIBRARY).put("IsFolder", folder)
            .put("ImageTags", JSONObject().put("Primary", id))
    )

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        const val LIBRARY = "lib-music"
    }
}
