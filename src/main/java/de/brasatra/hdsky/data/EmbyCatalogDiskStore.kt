/*
 * Keeps a per-account disk cache of catalog JSON, with one subdirectory per owner hash that is
 * reached through an alias file written by bind. A sync calls reconcile with a manifest, then
 * savePage or storeStagedContent for each work, then finish or checkpoint. catalogFor, catalogs
 * and saveFetchedCatalog serve and extend lookups between syncs. home.json and state.json live in
 * an in-memory map that read and write share, so later calls see page updates before they reach
 * disk. Stored JSON passes through sanitizeCatalog, and the read paths filter by the manifest's
 * allowedParentIDs.
 */
package de.brasatra.hdsky.data

import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.security.MessageDigest
import org.json.JSONException

/**
 * Keeps only relatedItems whose Id is in allowed, trims libraryNames and libraryIDs to those Ids,
 * and drops episodes whose SeriesId was not kept. root is changed in place and returned. With
 * allowed {A} and items A and B, only A, its library entries and its episodes remain. With no
 * match it returns null before root is touched.
 */
fun filterCatalogPermissions(root: JSONObject, allowed: Set<String>): JSONObject? {
  val items = objects(root.optJSONArray("relatedItems")).filter { it.optString("Id") in allowed }
  if (items.isEmpty()) return null
  val allowedIds = items.map { it.optString("Id") }.toSet()
  root.put("relatedItems", JSONArray(items))
  listOf("libraryNames", "libraryIDs").forEach { key ->
    root.optJSONObject(key)?.let { values ->
      root.put(key, JSONObject().also { filtered -> allowedIds.forEach { id -> if (values.has(id)) filtered.put(id, values.get(id)) } })
    }
  }
  objects(root.optJSONArray("seasons")).forEach { season ->
    season.put(
      "episodes",
      JSONArray(objects(season.optJSONArray("episodes")).filter { it.optString("SeriesId") in allowedIds }),
    )
  }
  return root
}


/**
 * root holds the alias files plus one subdirectory per owner hash, and every public method is
 * synchronized on the instance.
 */
class EmbyCatalogDiskStore(private val root: File) {
    constructor(context: Context) : this(File(context.filesDir, "emby-catalog"))
    /**
     * Time of the last disk write in savePage; this one value is shared by all sessions.
     */
    private var lastPageFlush = 0L
    // In-memory copies of home.json and state.json, keyed by absolute path
    private val metadata = mutableMapOf<String, JSONObject>()

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes: 32 bytes become the 64 characters that the
     * file-name patterns below expect.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * The alias is named from server URL and user ID, so each login has its own alias file.
     */
    private fun alias(session: EmbySession) = File(root, "alias-${hash("${session.serverUrl}|${session.userId}")}.json")

    /**
     * Must run before the other methods for a session, since directory returns null until the
     * alias exists. The owner hash uses serverKey rather than the URL, so two URLs bound with the
     * same key and user share one directory. A blank key throws IllegalArgumentException.
     */
    @Synchronized fun bind(session: EmbySession, serverKey: String) {
        require(serverKey.isNotBlank())
        write(alias(session), JSONObject().put("owner", hash("$serverKey|${session.userId}")))
    }

    /**
     * Gives null if the alias is missing or unparsable, or if its owner is not exactly 64
     * lowercase hex characters; this keeps the path inside root.
     */
    private fun directory(session: EmbySession): File? = read(alias(session))?.optString("owner")
        ?.takeIf { Regex("[a-f0-9]{64}").matches(it) }?.let { File(root, it) }

    @Synchronized fun home(session: EmbySession) = directory(session)?.let { read(File(it, "home.json")) }

    /**
     * Seeds home.json only when none can be read, so an existing home is not overwritten here.
     */
    @Synchronized fun bootstrap(session: EmbySession, value: JSONObject) {
        val directory = directory(session) ?: return
        if (read(File(directory, "home.json")) == null) write(File(directory, "home.json"), sanitizeCatalog(value) as JSONObject)
    }

    @Synchronized fun reconcile(
        session: EmbySession,
        manifest: JSONObject
    ): List<JSONObject> {
        // Both arrays must exist, even if empty; otherwise it throws before anything is written.
        require(manifest.optJSONArray("works") != null && manifest.optJSONArray("allowedParentIDs") != null) { "目录清单不完整" }
        val directory = directory(session) ?: error("目录身份未建立")
        val state = read(File(directory, "state.json"))
        val existing = state?.optJSONObject("itemFiles") ?: JSONObject()
        val currentFiles = manifest.optJSONArray("works").objects().map { it.fileName() }.toSet()
        val itemFiles = JSONObject()
        // Keeps item-to-file links only for files the new manifest still names.
        existing.keys().forEach { id -> if (existing.optString(id) in currentFiles) itemFiles.put(id, existing.optString(id)) }
        // The manifest becomes the new state with complete reset to false, so finish must run
        // again.
        write(
            File(directory, "state.json"),
            (sanitizeCatalog(manifest) as JSONObject).put("complete", false).put("itemFiles", itemFiles)
        )
        // Home entries survive only if their item Id is among allowedParentIDs.
        home(session)?.let { home ->
            val allowed = (0 until (manifest.optJSONArray("allowedParentIDs") ?: JSONArray()).length()).map { manifest.optJSONArray("allowedParentIDs").optString(it) }.toSet()
            val retained = home.optJSONArray("entries").objects()
                .filter { it.optJSONObject("item")?.optString("Id") in allowed }
            home.put("entries", JSONArray(retained))
                .put("allowedParentIDs", manifest.optJSONArray("allowedParentIDs") ?: JSONArray())
                .put("complete", false)
            write(File(directory, "home.json"), home)
        }
        // A work is returned for fetching when its file is missing or holds another digest, or
        // when no itemFiles entry points at its file name.
        return manifest.optJSONArray("works").objects().filter { work ->
            val saved = read(File(directory, work.fileName()))
            saved?.optString("digest") != work.optString("digest") || itemFiles.keys().asSequence().none { itemFiles.optString(it) == work.fileName() }
        }
    }

    /**
     * Every work must match the state version and a descriptor with the same key and digest, else
     * IllegalArgumentException. Files written for earlier works of the page stay on disk.
     */
    @Synchronized fun savePage(session: EmbySession, page: JSONObject) {
        val directory = directory(session) ?: error("目录身份未建立")
        val state = read(File(directory, "state.json")) ?: error("目录清单未建立")
        require(page.optString("version") == state.optString("version")) { "目录版本发生变化" }
        val descriptors = state.optJSONArray("works").objects().associateBy { it.optString("key") }
        val itemFiles = state.optJSONObject("itemFiles") ?: JSONObject()
        val home = home(session) ?: JSONObject()
        val entries = home.optJSONArray("entries").objects()
            .associateBy { it.optJSONObject("item")?.optString("Id") }
            .toMutableMap()
        // The running size starts from all files now in the directory and changes with each
        // replacement. For example, 100 bytes on disk plus a 30-byte payload over a 10-byte old
        // file gives 120.
        val directorySize = directory.listFiles()?.sumOf { it.length() } ?: 0L
        var expectedSize = directorySize

        page.optJSONArray("works").objects().forEach { work ->
            val descriptor = descriptors[work.optString("key")]
            require(descriptor?.optString("digest") == work.optString("digest"))
            val payload = sanitizeCatalog(work) as JSONObject
            // The serialized work must have fewer than 16 777 216 characters.
            require(payload.toString().length < 16 * 1024 * 1024) { "单作品目录过大" }
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            expectedSize += bytes.size.toLong() - File(directory, work.fileName()).length()
            // The directory may hold at most 2 147 483 648 bytes including this file.
            require(expectedSize <= 2L * 1024 * 1024 * 1024) { "目录空间已达上限" }
            write(File(directory, work.fileName()), payload)
            val catalog = payload.optJSONObject("catalog")
            val libraryIDs = catalog?.optJSONObject("libraryIDs") ?: JSONObject()
            val relatedItems = catalog?.optJSONArray("relatedItems")?.objects().orEmpty()
            // Both series items and their episodes map to this work file, so catalogFor can
            // resolve either.
            val episodes = catalog?.optJSONArray("seasons")?.objects().orEmpty().flatMap { season ->
                season.optJSONArray("episodes").objects()
            }
            (relatedItems + episodes).forEach { item ->
                itemFiles.put(item.optString("Id"), work.fileName())
            }
            // Only relatedItems become home entries, keyed by Id, so a later page replaces an
            // earlier entry for the same item.
            relatedItems.forEach { item ->
                entries[item.optString("Id")] = JSONObject()
                    .put("item", item)
                    .put("libraryID", libraryIDs.optString(item.optString("Id")))
            }
        }
        val updatedState = state.put("itemFiles", itemFiles)
        home.put("entries", JSONArray(entries.values))
        // The cache is updated on every page, so read sees the new state at once even when the
        // disk write below is skipped.
        metadata[File(directory, "state.json").absolutePath] = updatedState
        metadata[File(directory, "home.json").absolutePath] = home
        // Persist to disk at most every three seconds; flushPending writes the rest
        if (System.currentTimeMillis() - lastPageFlush >= 3_000L) {
            write(File(directory, "state.json"), updatedState)
            write(File(directory, "home.json"), home)
            lastPageFlush = System.currentTimeMillis()
        }
    }

    /**
     * Resolves itemId through itemFiles first and detailFiles second, and checks each name against
     * its fixed pattern before reading.
     */
    @Synchronized fun catalogFor(session: EmbySession, itemId: String): JSONObject? {
        val directory = directory(session) ?: return null
        val index = read(File(directory, "state.json")) ?: return null
        val fileName = index.optJSONObject("itemFiles")?.optString(itemId).orEmpty()
        val allowed = (index.optJSONArray("allowedParentIDs") ?: JSONArray())
            .let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
        val work = fileName.takeIf { Regex("work-[a-f0-9]{64}\\.json").matches(it) }
            ?.let { read(File(directory, it)) }
        var catalog = work?.optJSONObject("catalog")
        val detailName = index.optJSONObject("detailFiles")?.optString(itemId).orEmpty()
        if (catalog == null && Regex("detail-[a-f0-9]{64}\\.json").matches(detailName)) {
            catalog = read(File(directory, detailName))
        }
        // The result is returned only if itemId survives the filter as a series item or an
        // episode. An episode whose SeriesId is not allowed yields null.
        val result = catalog?.let { filterCatalogPermissions(it, allowed) } ?: return null
        val itemIDs = (result.optJSONArray("relatedItems")?.objects().orEmpty() +
            result.optJSONArray("seasons")?.objects().orEmpty().flatMap { it.optJSONArray("episodes").objects() })
            .any { it.optString("Id") == itemId }
        return result.takeIf { itemIDs }
    }

    @Synchronized @Throws(JSONException::class)
    fun saveFetchedCatalog(session: EmbySession, catalog: JSONObject) {
        val directory = directory(session) ?: return
        val index = read(File(directory, "state.json")) ?: return
        val allowed = index.optJSONArray("allowedParentIDs")
            ?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() } ?: emptySet()
        val sanitized = filterCatalogPermissions(sanitizeCatalog(catalog) as JSONObject, allowed) ?: return
        val relatedItems = sanitized.optJSONArray("relatedItems").objects()
        // Named from the sorted item Ids joined with "|", so Ids B and A give the hash of "A|B"
        // and the same set reuses one file.
        val fileName = "detail-${hash(relatedItems.map { it.optString("Id") }.sorted().joinToString("|"))}.json"
        write(File(directory, fileName), sanitized)
        val details = index.optJSONObject("detailFiles") ?: JSONObject()
        // getString throws JSONException for an item without Id, after the detail file has already
        // been written.
        relatedItems.forEach { details.put(it.getString("Id"), fileName) }
        write(File(directory, "state.json"), index.put("detailFiles", details))
    }

    /**
     * Writes the cached home and state to disk and skips a file with no cached copy.
     */
    @Synchronized fun flushPending(session: EmbySession) {
        directory(session)?.let { directory ->
            listOf("home.json", "state.json").forEach { name ->
                metadata[File(directory, name).absolutePath]?.let { write(File(directory, name), it) }
            }
        }
    }

    /**
     * Yields each manifest work's filtered catalog. Work files are read only as the sequence is
     * consumed, and unreadable or fully filtered works are skipped.
     */
    @Synchronized fun catalogs(session: EmbySession): Sequence<JSONObject> {
        val directory = directory(session) ?: return emptySequence()
        val state = read(File(directory, "state.json")) ?: return emptySequence()
        val allowed = (state.optJSONArray("allowedParentIDs") ?: JSONArray())
            .let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
        return state.optJSONArray("works").objects().asSequence().mapNotNull { descriptor ->
            read(File(directory, descriptor.fileName()))?.optJSONObject("catalog")
                ?.let { filterCatalogPermissions(it, allowed) }
        }
    }

    /**
     * Ends a sync. Every manifest work file must exist, else IllegalArgumentException and nothing
     * is written.
     */
    @Synchronized fun finish(session: EmbySession, home: JSONObject) {
        val directory = directory(session) ?: return
        val state = read(File(directory, "state.json")) ?: return
        val current = state.optJSONArray("works").objects().map { it.fileName() }.toSet()
        require(current.all { File(directory, it).isFile })
        write(File(directory, "home.json"), sanitizeCatalog(home) as JSONObject)
        write(File(directory, "state.json"), state.put("complete", true))
        // Deletes only work files the manifest no longer names; detail files stay.
        directory.listFiles()?.filter { it.name.startsWith("work-") && it.name !in current }?.forEach { it.delete() }
    }

    /**
     * Persists home and the current state, which may come from the cache, without marking the sync
     * complete.
     */
    @Synchronized fun checkpoint(session: EmbySession, home: JSONObject) {
        val directory = directory(session) ?: return
        write(File(directory, "home.json"), sanitizeCatalog(home) as JSONObject)
        read(File(directory, "state.json"))?.let { write(File(directory, "state.json"), it) }
    }

    /**
     * One work page fetched by the generation-2 sync: content is the work JSON ({key, digest,
     * catalog}) or its bare catalog; it is stored like a page of the current manifest.
     */
    @Synchronized fun storeStagedContent(session: EmbySession, key: String, content: String, target: JSONObject) {
        // Takes the version from the stored state, so the version check in savePage passes for
        // staged content.
        val directory = directory(session) ?: error("目录身份未建立")
        val state = read(File(directory, "state.json")) ?: error("目录清单未建立")
        val parsed = JSONObject(content)
        // A bare catalog is wrapped with key and target's digest, which savePage then compares
        // against the manifest descriptor.
        val work = if (parsed.has("catalog")) parsed
            else JSONObject().put("key", key).put("digest", target.optString("digest")).put("catalog", parsed)
        savePage(session, JSONObject().put("version", state.optString("version")).put("works", JSONArray().put(work)))
    }

    /**
     * SHA-256 of key|digest, so a new digest yields a new file name; getString throws if either
     * field is missing.
     */
    private fun JSONObject.fileName() = "work-${hash("${getString("key")}|${getString("digest")}")}.json"

    /**
     * home.json and state.json come from the cache when present, even if the disk copy differs. A
     * missing or invalid file gives null.
     */
    private fun read(file: File): JSONObject? {
        val metadataFile = file.name in setOf("home.json", "state.json")
        if (metadataFile) metadata[file.absolutePath]?.let { return it }
        return runCatching { JSONObject(file.readText()) }.getOrNull()?.also {
            if (metadataFile) metadata[file.absolutePath] = it
        }
    }

    // Writes through a temporary file that is then renamed into place
    private fun write(file: File, value: JSONObject) {
        // The cache is updated before the disk write, so it holds the new value even if the write
        // fails.
        if (file.name in setOf("home.json", "state.json")) metadata[file.absolutePath] = value
        file.parentFile?.mkdirs()
        // The temporary file sits in the target's directory so the rename stays on one file
        // system. The finally block removes it if writing or renaming fails.
        val temporary = File.createTempFile("catalog-", ".tmp", file.parentFile)
        try {
            temporary.writeText(value.toString())
            check(temporary.renameTo(file))
        } finally { temporary.delete() }
    }
}

/**
 * Lets nullable arrays call objects as an extension; a null array gives an empty list.
 */
internal fun JSONArray?.objects(): List<JSONObject> = objects(this)
