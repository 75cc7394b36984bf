/*
 * Chooses the SQLite file that holds a user's directory cache and, for an unrestricted hybrid
 * scope, moves a matching legacy file into a per-identity location once. resolve is the entry
 * point. Without a scope it returns the legacy path. Otherwise it returns the new file if it
 * exists, or it tries the legacy file for each known server URL: migrate and copyLegacy build a
 * staged copy, which is then renamed into place. If an attempt fails after copying has begun,
 * resolve returns the legacy file, and the stage files are deleted after every attempt.
 */
package de.brasatra.hdsky.data.directory

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.HybridScope
import de.brasatra.hdsky.data.heroHash
import de.brasatra.hdsky.data.publicCacheIdentity
import de.brasatra.hdsky.data.publicScopeKey
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.util.UUID

internal object DirectoryStorage {
    /**
     * The key hashes the lowercased URL plus the user id, so URLs that differ only in case share a
     * file, while a trailing slash gives a different one.
     */
    fun legacy(
        context: Context,
        session: EmbySession,
        url: String = session.serverUrl,
    ): File = File(
        context.filesDir,
        "directory-v1/${heroHash("${url.lowercase()}|${session.userId}")}.sqlite",
    )

    /**
     * Locking on the object keeps two callers from migrating into the same target at the same
     * time.
     */
    @Synchronized
    fun resolve(
        context: Context,
        session: EmbySession,
        scope: HybridScope?,
    ): File {
        if (scope == null) return legacy(context, session)
        require(scope.unrestricted)
        val file = File(
            context.filesDir,
            "directory-v2/${publicCacheIdentity(scope, session)}.sqlite",
        )
        file.parentFile!!.mkdirs()
        if (file.exists()) return file

        val routes = EmbyRouteStore(
            context.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE),
        ).load()
        routes.map { it.url }.let { listOf(session.serverUrl) + it }
            .flatMap { listOf(it, it.trimEnd('/')) }
            .distinct()
            .forEach { url ->
                val old = legacy(context, session, url)
                if (!old.isFile) return@forEach
                // A random stage name means only a successful rename ever makes a copy visible at
                // the target path.
                val stage = File(file.parentFile, "stage-${UUID.randomUUID()}.sqlite")
                // Once copying has started, a failure keeps the legacy file in use
                // instead of trying further candidates.
                var copying = false
                try {
                    val migrated = migrate(stage, old, scope) { copying = true }
                    if (migrated && !stage.renameTo(file)) {
                        throw IllegalStateException("目录迁移暂时无法提交")
                    }
                    if (migrated) return file
                } catch (err: Exception) {
                    // An exception thrown before copying begins is swallowed, and the next
                    // candidate is tried.
                    if (copying) {
                        Log.w(
                            "HDSkyDirectory",
                            "migration deferred type=${err.javaClass.simpleName}",
                        )
                        return old
                    }
                } finally {
                    deleteStage(stage)
                }
            }
        // If no candidate migrated, the target path is returned, and no file exists there yet.
        return file
    }

    private fun migrate(
        stage: File,
        legacyFile: File,
        scope: HybridScope,
        onCopy: () -> Unit,
    ): Boolean = SQLiteDatabase.openOrCreateDatabase(stage, null).use { db ->
        db.disableWriteAheadLogging()
        // The DELETE journal mode is required, so that the committed stage is one self-contained
        // file that renameTo can move.
        val mode = db.rawQuery(
            "PRAGMA main.journal_mode=DELETE",
            null,
        ).use { it.moveToFirst() && it.getString(0).equals("delete", true) }
        require(mode)
        db.execSQL("ATTACH DATABASE ? AS legacy", arrayOf(legacyFile.path))
        // endTransaction rolls everything back unless copyLegacy reached setTransactionSuccessful.
        db.beginTransactionNonExclusive()
        val copied = try {
            copyLegacy(db, scope, onCopy)
        } finally {
            db.endTransaction()
        }
        if (!copied) return false
        require(
            db.rawQuery("PRAGMA main.quick_check", null).use {
                it.moveToFirst() && it.getString(0) == "ok"
            },
        )
        // Detaching keeps the published database free of its link to the legacy file.
        db.execSQL("DETACH DATABASE legacy")
        true
    }

    private fun copyLegacy(
        db: SQLiteDatabase,
        scope: HybridScope,
        onCopy: () -> Unit,
    ): Boolean {
        val version = meta(db, "version")
        // The gate checks a non-blank version, a matching scope key, positive works and
        // completedAt, an active count equal to works, and no alias pointing at a missing work.
        // Any mismatch returns false with nothing written.
        if (version.isNullOrBlank() || meta(db, "scope") != publicScopeKey(scope)) return false
        val works = meta(db, "works")?.toLongOrNull() ?: return false
        if (works <= 0L) return false
        val completedAt = meta(db, "completedAt")?.toLongOrNull() ?: 0L
        if (completedAt <= 0L) return false
        if (count(db, "active", "legacy") != works) return false
        val orphanAliases = db.rawQuery(
            """
            SELECT count(*) FROM legacy.aliases a
            LEFT JOIN legacy.active w ON a.work=w.work
            WHERE w.work IS NULL
            """.trimIndent(),
            null,
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }
        if (orphanAliases != 0L) return false

        // From this point on, a failure makes resolve return the legacy file rather than try other
        // URLs.
        onCopy()
        val tables = db.rawQuery(
            """
            SELECT name,sql FROM legacy.sqlite_master
            WHERE type='table' AND name NOT LIKE 'sqlite_%'
              AND name!='android_metadata'
            """.trimIndent(),
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(0) to cursor.getString(1))
                }
            }
        }
        require(
            listOf("blobs", "active", "aliases", "metadata").all { name ->
                tables.any { it.first == name }
            },
        )
        tables.forEach { (name, sql) ->
            require(Regex("[a-zA-Z_][a-zA-Z_0-9]*").matches(name))
            // Each table is recreated from the legacy CREATE statement, so columns line up for
            // SELECT *.
            db.execSQL(sql)
            db.execSQL(
                "INSERT INTO main.\"$name\" SELECT * FROM legacy.\"$name\"",
            )
        }
        // Indexes that SQLite creates itself have null sql; they come back with the table
        // constraints.
        db.rawQuery(
            """
            SELECT sql FROM legacy.sqlite_master
            WHERE type='index' AND sql IS NOT NULL
            """.trimIndent(),
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                db.execSQL(cursor.getString(0))
            }
        }
        // The metadata table is copied but not counted here.
        listOf("active", "aliases", "blobs").forEach { table ->
            require(count(db, table, "main") == count(db, table, "legacy"))
        }
        // Every active row must find its digest in blobs.
        val orphans = db.rawQuery(
            """
            SELECT count(*) FROM main.active a
            LEFT JOIN main.blobs b ON a.digest=b.digest
            WHERE b.digest IS NULL
            """.trimIndent(),
            null,
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }
        require(orphans == 0L)
        db.execSQL("PRAGMA main.user_version=1")
        db.setTransactionSuccessful()
        return true
    }

    private fun meta(
        db: SQLiteDatabase,
        key: String,
    ): String? = db.rawQuery(
        "SELECT value FROM legacy.metadata WHERE key=?",
        arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * The table and schema names are put into the SQL as given; the only callers pass fixed names.
     */
    private fun count(
        db: SQLiteDatabase,
        table: String,
        schema: String,
    ): Long = db.rawQuery("SELECT count(*) FROM $schema.$table", null).use {
        it.moveToFirst()
        it.getLong(0)
    }

    /**
     * After a successful rename the stage path is gone, so these deletes only clear leftovers.
     */
    private fun deleteStage(file: File) {
        file.delete()
        File(file.path + "-journal").delete()
        File(file.path + "-wal").delete()
        File(file.path + "-shm").delete()
    }
}
