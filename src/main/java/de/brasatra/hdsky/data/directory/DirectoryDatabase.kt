/*
 * Keeps verified directory records for one session and scope in a SQLite file, storing each record
 * body once by digest and mapping works to digests and item ids to works. Callers stage bodies
 * with stage, usually grouped by stagePart, then call activate, which re-checks every body,
 * rewrites the active and alias rows in one transaction, records metadata, and then drops blobs no
 * active work uses. Reads answer only when the stored scope key matches the caller's scope. They
 * resolve a work or item id to a digest and re-hash the body before use. Every public method is
 * synchronized on the helper, and each gate callback runs between steps of the long operations.
 */
package de.brasatra.hdsky.data.directory

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import de.brasatra.hdsky.data.HybridScope
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/**
 * The database file path comes from DirectoryStorage.resolve, and its parent directories are
 * created before the helper opens the file; the schema version is fixed at 1.
 */
internal class DirectoryDatabase(context: Context, session: EmbySession, scope: HybridScope? = null) :
    SQLiteOpenHelper(
        context,
        DirectoryStorage.resolve(context, session, scope).apply { parentFile!!.mkdirs() }.path,
        null,
        1
    ) {
    init { setWriteAheadLoggingEnabled(true) }

    override fun onConfigure(db: SQLiteDatabase) {
        // With write-ahead logging enabled, FULL makes each commit sync to disk, not just
        // checkpoints.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    // Bodies live once per digest in blobs, active maps each work to its current digest, aliases
    // maps item ids to works, and metadata holds key/value strings.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE blobs(digest TEXT PRIMARY KEY,body BLOB NOT NULL)")
        db.execSQL("CREATE TABLE active(work TEXT PRIMARY KEY,digest TEXT NOT NULL)")
        db.execSQL("CREATE TABLE aliases(item TEXT PRIMARY KEY,work TEXT NOT NULL)")
        db.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
    }

    // No migration path exists, so any version change fails to open.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        error("Unsupported directory schema")

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // The page index tables are only created when the connection can write.
        if (db.isReadOnly) return
        DirectoryPageIndex.create(db)
    }

    @Synchronized fun metadata(key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM metadata WHERE key=?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    @Synchronized fun checkpoint(key: String, value: String) = putMetadata(writableDatabase, key, value)

    // One compiled statement is rebound per work; for example, with works A and B where only B's
    // digest has a blob, the result is {A}.
    @Synchronized fun missing(manifest: DirectoryManifest): Set<String> = readableDatabase.compileStatement(
        "SELECT count(*) FROM blobs WHERE digest=?"
    ).use { statement -> manifest.works.values.filter {
        statement.bindString(1, it.digest); statement.simpleQueryForLong() == 0L
    }.map { it.id }.toSet() }

    // The block's writes are committed only if it returns normally; a throw rolls them back.
    @Synchronized fun stagePart(block: () -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Checks the id, digest and length against the manifest entry, hashes the full bytes, and
    // requires the parsed aliases to cover every parent before storing.
    @Synchronized fun stage(record: DirectoryRecord, expected: DirectoryWork, gate: () -> Unit) {
        gate()
        require(record.id == expected.id && record.digest == expected.digest &&
            record.body.length() == expected.bytes.toLong())
        val body = record.body.readBytes()
        require(directoryHash(body.inputStream()) == expected.digest)
        require(DirectoryBody.aliases(body, expected.id, gate).containsAll(expected.parents))
        val db = writableDatabase
        val entry = ContentValues().apply { put("digest", expected.digest); put("body", body) }
        // CONFLICT_IGNORE returns -1 when the digest already exists, so a duplicate stage passes
        // only if that row is present.
        require(db.insertWithOnConflict("blobs", null, entry, SQLiteDatabase.CONFLICT_IGNORE) >= 0 ||
            db.rawQuery("SELECT 1 FROM blobs WHERE digest=?", arrayOf(expected.digest)).use { it.moveToFirst() })
        gate()
    }

    private fun body(digest: String): ByteArray? {
        val size = readableDatabase.rawQuery(
            "SELECT length(body) FROM blobs WHERE digest=?", arrayOf(digest)
        ).use { if (it.moveToFirst()) it.getInt(0) else return null }
        // An empty blob or one over 8 MiB fails here.
        require(size in 1..8 * 1024 * 1024)
        // The blob is read in slices of at most 256 KiB.
        return ByteArray(size).also { result ->
            var offset = 0
            while (offset < result.size) {
                // SQLite substr is 1-based, hence offset + 1; a 600 KiB blob is read as 256, 256
                // and 88 KiB slices, keeping each cursor row small.
                val count = min(256 * 1024, result.size - offset)
                val part = readableDatabase.rawQuery(
                    "SELECT substr(body,?,?) FROM blobs WHERE digest=?",
                    arrayOf((offset + 1).toString(), count.toString(), digest)
                ).use { cursor ->
                    require(cursor.moveToFirst())
                    cursor.getBlob(0)
                }
                require(part.size == count)
                part.copyInto(result, offset)
                offset += count
            }
        }
    }

    @Synchronized fun activate(manifest: DirectoryManifest, scope: HybridScope, gate: () -> Unit) {
        gate()
        // Activation needs an unrestricted scope for the manifest's server and a stored blob for
        // every work.
        require(scope.unrestricted && manifest.serverKey == scope.serverKey && missing(manifest).isEmpty())
        val db = writableDatabase
        db.beginTransaction()
        try {
            val old = mutableMapOf<String, String>()
            db.rawQuery("SELECT work,digest FROM active", null).use { cursor ->
                while (cursor.moveToNext()) old[cursor.getString(0)] = cursor.getString(1)
            }
            // Every body is re-verified before any row is deleted, so a bad blob aborts the
            // transaction untouched.
            manifest.works.values.forEach { work ->
                gate()
                val body = requireNotNull(body(work.digest))
                require(body.size == work.bytes && directoryHash(body.inputStream()) == work.digest)
                gate()
            }
            // A work counts as changed when it is new or its digest differs; old {A:x, B:y}
            // against target {A:x, B:z, C:w} gives changed {B, C}.
            val changed = manifest.works.values.filter { old[it.id] != it.digest }
            val target = manifest.works.keys
            (old.keys - target + changed.map { it.id }).forEach {
                gate()
                db.delete("aliases", "work=?", arrayOf(it)); db.delete("active", "work=?", arrayOf(it))
            }
            db.compileStatement("INSERT INTO aliases(item,work) VALUES(?,?)").use { alias ->
                db.compileStatement("INSERT INTO active(work,digest) VALUES(?,?)").use { active ->
                    changed.forEach { work ->
                        gate()
                        val body = requireNotNull(body(work.digest))
                        require(directoryHash(body.inputStream()) == work.digest && body.size == work.bytes)
                        val aliases = DirectoryBody.aliases(body, work.id, gate)
                        require(aliases.containsAll(work.parents))
                        active.bindString(1, work.id); active.bindString(2, work.digest); active.executeInsert()
                        aliases.forEach { item ->
                            alias.bindString(1, item); alias.bindString(2, work.id); alias.executeInsert()
                        }
                    }
                }
            }
            // The count covers all alias rows, including those kept for unchanged works, and must
            // equal the manifest's resource total.
            val count = db.rawQuery("SELECT count(*) FROM aliases", null).use {
                it.moveToFirst(); it.getInt(0)
            }
            require(count == manifest.resources) { "媒体ID总量不符" }
            putMetadata(db, "version", manifest.version)
            putMetadata(db, "revision", manifest.revision)
            putMetadata(db, "generation", manifest.generation)
            putMetadata(db, "scope", scopeKey(scope))
            putMetadata(db, "works", manifest.works.size.toString())
            putMetadata(db, "completedAt", System.currentTimeMillis().toString())
            gate()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        gate()
        // Blob cleanup runs only after the commit, since any earlier throw skips it; blobs staged
        // for a later manifest are removed too.
        db.execSQL("DELETE FROM blobs WHERE digest NOT IN (SELECT digest FROM active)")
        DirectoryPageIndex.prune(db)
    }

    @Synchronized
    fun matchesScope(scope: HybridScope): Boolean =
        scope.unrestricted && metadata("scope") == scopeKey(scope)

    data class Local(val body: ByteArray, val digest: String)

    @Synchronized fun read(workOrItem: String, scope: HybridScope): Local? {
        if (!matchesScope(scope)) return null
        val digest = readableDatabase.rawQuery(
            "SELECT digest FROM active WHERE work=? OR work=(SELECT work FROM aliases WHERE item=?) LIMIT 1",
            arrayOf(workOrItem, workOrItem)
        ).use { if (it.moveToFirst()) it.getString(0) else return null }
        val body = body(digest) ?: return null
        // A corrupted blob is deleted while its active row stays, so later reads of that work
        // return null.
        if (directoryHash(body.inputStream()) != digest) {
            writableDatabase.delete("blobs", "digest=?", arrayOf(digest))
            return null
        }
        return Local(body, digest)
    }

    @Synchronized fun readPage(
        workOrItem: String,
        scope: HybridScope,
        season: Int?,
        page: Int,
        episode: Int? = null,
        gate: () -> Unit = {}
    ): Pair<JSONObject, String>? {
        if (!matchesScope(scope)) return null
        // The writable handle is needed because the page index may be built here on first use.
        val db = writableDatabase
        val digest = db.rawQuery(
            "SELECT digest FROM active WHERE work=? OR work=(SELECT work FROM aliases WHERE item=?) LIMIT 1",
            arrayOf(workOrItem, workOrItem)
        ).use { if (it.moveToFirst()) it.getString(0) else return null }
        gate()
        if (!DirectoryPageIndex.exists(db, digest)) {
            val body = body(digest) ?: return null
            require(directoryHash(body.inputStream()) == digest) { "目录记录校验失败" }
            // The index is built from the verified body once per digest and reused by later page
            // reads.
            DirectoryPageIndex.build(db, digest, body, gate)
        }
        gate()
        return DirectoryPageIndex.read(db, digest, season, page, episode) to digest
    }

    // Returns row counts keyed by table name in the order blobs, active, aliases.
    @Synchronized fun stats(): Map<String, Long> = linkedMapOf<String, Long>().apply {
        listOf("blobs", "active", "aliases").forEach { table ->
            readableDatabase.rawQuery("SELECT count(*) FROM $table", null).use {
                it.moveToFirst(); put(table, it.getLong(0))
            }
        }
    }

    private fun putMetadata(db: SQLiteDatabase, key: String, value: String) {
        // REPLACE overwrites any earlier value for the key.
        db.insertWithOnConflict("metadata", null, ContentValues().apply {
            put("key", key); put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun scopeKey(scope: HybridScope): String =
        "${scope.serverKey}|${JSONArray(scope.roots.sorted())}"
}
