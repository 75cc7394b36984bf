/*
 * Caches the last loaded libraries, settings, sections, favourites and navigation lists per server
 * and user. Snapshots are held in a memory map keyed by a hash and are backed by one AtomicFile
 * per key. peek reads the file only on a memory miss and remembers the result. Each update method
 * copies the current snapshot (or an empty one), stores the copy in memory, then rewrites the
 * whole file. read and write map a snapshot to and from the JSON fields libraries, settings,
 * sections, favorites and navigation.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** What was last loaded for one server and user, shown at once on the next start. */
data class EmbyMediaLibraryCacheSnapshot(
    val libraries: List<EmbyLibrary> = emptyList(),
    val librarySettings: List<EmbyLibrarySetting> = emptyList(),
    val librarySections: List<EmbyLibrarySection> = emptyList(),
    val favoriteItems: List<EmbyMediaItem> = emptyList(),
    val navigationItems: Map<String, List<EmbyMediaItem>> = emptyMap(),
)

/**
 * One JSON file per server URL and user under filesDir/emby-library-cache, kept in memory once
 * read. Items are stored in the cache form of EmbyMediaItemJson.
 */
class EmbyMediaLibraryCacheStore(context: Context) {
    private val root = File(context.applicationContext.filesDir, "emby-library-cache")
    /**
     * A plain map, reached only through the synchronized peek and update.
     */
    private val snapshots = mutableMapOf<String, EmbyMediaLibraryCacheSnapshot>()

    /**
     * Uses the same "serverUrl|userId" hash as the file name, so the memory entry and the file
     * always share one key.
     */
    private fun key(session: EmbySession) = heroHash("${session.serverUrl}|${session.userId}")

    /**
     * When the file is missing or unreadable, nothing is remembered, so the next peek tries the
     * file again.
     */
    @Synchronized fun peek(session: EmbySession): EmbyMediaLibraryCacheSnapshot? =
        snapshots[key(session)] ?: read(session)?.also { snapshots[key(session)] = it }

    fun load(session: EmbySession): EmbyMediaLibraryCacheSnapshot? = peek(session)

    fun updateLibraries(session: EmbySession, libraries: List<EmbyLibrary>, settings: List<EmbyLibrarySetting>) =
        update(session) { it.copy(libraries = libraries, librarySettings = settings) }

    fun updateFavorites(session: EmbySession, favorites: List<EmbyMediaItem>) =
        update(session) { it.copy(favoriteItems = favorites) }

    fun updateSections(session: EmbySession, sections: List<EmbyLibrarySection>) =
        update(session) { it.copy(librarySections = sections) }

    /** Replaces or appends the section of one library. */
    fun updateLibrarySection(session: EmbySession, section: EmbyLibrarySection) = update(session) { current ->
        val others = current.librarySections.filterNot { it.library.id == section.library.id }
        // Keeps the old position of a replaced section. For example, replacing B in [A,B,C] gives
        // others [A,C] and index 1, so the result is [A,B',C]. A new library D has index -1 and is
        // appended: [A,B,C,D].
        val index = current.librarySections.indexOfFirst { it.library.id == section.library.id }
        current.copy(
            librarySections = if (index < 0) others + section
            else others.toMutableList().apply { add(index, section) }
        )
    }

    /**
     * The map plus a pair replaces any earlier list stored under the same parentId.
     */
    fun updateNavigation(session: EmbySession, parentId: String, items: List<EmbyMediaItem>) =
        update(session) { it.copy(navigationItems = it.navigationItems + (parentId to items)) }

    /**
     * Calling peek inside is allowed because the monitor is reentrant on the same instance. The
     * memory map is updated before the write, and write failures are swallowed, so memory can be
     * newer than the file until a later write succeeds.
     */
    @Synchronized private fun update(session: EmbySession, change: (EmbyMediaLibraryCacheSnapshot) -> EmbyMediaLibraryCacheSnapshot) {
        val next = change(peek(session) ?: EmbyMediaLibraryCacheSnapshot())
        snapshots[key(session)] = next
        runCatching { write(session, next) }
    }

    private fun file(session: EmbySession) = AtomicFile(File(root, "${key(session)}.json"))

    private fun read(session: EmbySession): EmbyMediaLibraryCacheSnapshot? = runCatching {
        // readFully throws when there is no file. A required field that is missing anywhere, such
        // as an id or a settings or section library, makes the whole read null and not a partial
        // snapshot.
        val json = JSONObject(String(file(session).readFully(), Charsets.UTF_8))
        val libraries = objects(json.optJSONArray("libraries")).map { it.library() }
        EmbyMediaLibraryCacheSnapshot(
            libraries = libraries,
            librarySettings = objects(json.optJSONArray("settings")).map {
                // A setting without a visible flag counts as visible.
                EmbyLibrarySetting(it.getJSONObject("library").library(), it.optBoolean("visible", true))
            },
            librarySections = objects(json.optJSONArray("sections")).map {
                EmbyLibrarySection(it.getJSONObject("library").library(), it.items("items"))
            },
            favoriteItems = json.items("favorites"),
            navigationItems = json.optJSONObject("navigation")?.let { navigation ->
                navigation.keys().asSequence().associateWith { navigation.getJSONObject(it).items("items") }
            }.orEmpty(),
        )
    }.getOrNull()

    private fun write(session: EmbySession, snapshot: EmbyMediaLibraryCacheSnapshot) {
        // Creates the cache directory before the first file is written into it.
        root.mkdirs()
        val json = JSONObject()
            .put("libraries", JSONArray(snapshot.libraries.map { it.json() }))
            .put("settings", JSONArray(snapshot.librarySettings.map { JSONObject().put("library", it.library.json()).put("visible", it.visible) }))
            .put("sections", JSONArray(snapshot.librarySections.map { JSONObject().put("library", it.library.json()).put("items", it.items.json()) }))
            .put("favorites", snapshot.favoriteItems.json())
            .put("navigation", JSONObject().apply {
                snapshot.navigationItems.forEach { (parent, items) -> put(parent, JSONObject().put("items", items.json())) }
            })
        val target = file(session)
        val output = target.startWrite()
        try {
            // The whole snapshot is written as UTF-8. If writing fails, failWrite keeps the
            // previous file and the error reaches update, which ignores it.
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
    }

    /**
     * Counterpart of library() below, so the field names in both must stay in step.
     */
    private fun EmbyLibrary.json() = JSONObject().put("id", id).put("name", name)
        .put("collectionType", collectionType).put("locations", JSONArray(locations))

    private fun JSONObject.library() = EmbyLibrary(
        getString("id"), optString("name"), optString("collectionType"), optJSONArray("locations").strings()
    )

    private fun List<EmbyMediaItem>.json() = JSONArray(map { it.toEmbyCacheJson() })

    private fun JSONObject.items(key: String) = objects(optJSONArray(key)).map { it.toEmbyCachedMediaItem() }
}
