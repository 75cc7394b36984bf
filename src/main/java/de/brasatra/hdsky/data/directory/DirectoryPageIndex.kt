/*
 * Splits a directory JSON document into SQLite rows so that a caller can later rebuild it one page
 * of episodes at a time. build streams the bytes with JsonReader inside one transaction and
 * replaces any earlier rows for the same digest. Episode objects go to page_episodes, season names
 * per series go to page_seasons, and every other top-level field goes into one header row. read
 * loads that header back, picks a season and attaches either a 30-number page or a 3-number window
 * of its episodes to a rebuilt seasons array. create must run before build or read, and prune
 * removes rows whose digest is absent from the blobs table.
 */
package de.brasatra.hdsky.data.directory

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/** Stores a directory JSON as header, season and episode rows keyed by digest, so single pages can be read back. */
internal object DirectoryPageIndex {
    fun create(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS page_headers(digest TEXT PRIMARY KEY,body BLOB NOT NULL)")
        // Because the key is (digest,n,series), each series keeps one name per season number.
        db.execSQL("CREATE TABLE IF NOT EXISTS page_seasons(digest TEXT,n INTEGER,series TEXT,name TEXT,PRIMARY KEY(digest,n,series))")
        // Keying by (digest,id) means a repeated episode Id anywhere in the document makes
        // insertOrThrow throw, which aborts the whole build.
        db.execSQL("CREATE TABLE IF NOT EXISTS page_episodes(digest TEXT,n INTEGER,series TEXT,e INTEGER,id TEXT,body BLOB,PRIMARY KEY(digest,id))")
        // This index covers read's filters on digest and n and its ORDER BY e.
        db.execSQL("CREATE INDEX IF NOT EXISTS page_order ON page_episodes(digest,n,e,series)")
    }

    /**
     * Converts the reader's next value, however deeply nested, into org.json types, calling gate
     * before each value so the callback can stop a long parse by throwing.
     */
    private fun value(reader: JsonReader, gate: () -> Unit, depth: Int = 0): Any {
        gate()
        // A value nested 64 containers deep fails this require and aborts the parse.
        require(depth < 64)
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().also { reader.beginObject(); while (reader.hasNext()) it.put(reader.nextName(), value(reader, gate, depth + 1)); reader.endObject() }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { reader.beginArray(); while (reader.hasNext()) it.put(value(reader, gate, depth + 1)); reader.endArray() }
            JsonToken.STRING -> reader.nextString()
            // Numbers are read as text, so "7" becomes Long 7 and "7.5" becomes Double 7.5;
            // integers keep full Long precision instead of passing through double.
            JsonToken.NUMBER -> reader.nextString().let { it.toLongOrNull() ?: it.toDouble() }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> JSONObject.NULL.also { reader.nextNull() }
            else -> error("目录分页JSON无效")
        }
    }

    /**
     * gate is also called throughout parsing and once before commit; any exception leaves
     * endTransaction without success, so nothing from this build is kept.
     */
    fun build(db: SQLiteDatabase, digest: String, bytes: ByteArray, gate: () -> Unit) {
        db.beginTransaction()
        try {
            // Clearing the digest first lets a rebuild of the same digest succeed instead of
            // colliding with the primary keys.
            listOf("page_headers", "page_seasons", "page_episodes").forEach {
                db.delete(it, "digest=?", arrayOf(digest))
            }
            val header = JSONObject()
            JsonReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    // Seasons are streamed into rows and never added to header, so the stored
                    // header has no seasons key until read supplies one.
                    if (key == "seasons") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // A season object without indexNumber is stored as season 0, and one
                            // without a name gets "".
                            var number = 0
                            var name = ""
                            val positions = ArrayList<String>()
                            val seriesIds = LinkedHashSet<String>()
                            reader.beginObject()
                            while (reader.hasNext()) when (reader.nextName()) {
                                "indexNumber" -> number = reader.nextInt()
                                "name" -> name = reader.nextString()
                                "episodes" -> {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        // A non-object episode fails this cast, and one without an
                                        // Id fails getString, so either aborts the build.
                                        val episode = value(reader, gate) as JSONObject
                                        val id = episode.getString("Id")
                                        positions += id
                                        // Episodes without SeriesId are grouped under the empty
                                        // series "".
                                        seriesIds += episode.optString("SeriesId")
                                        db.insertOrThrow("page_episodes", null, ContentValues().apply {
                                            // n starts as -1 because indexNumber may come after
                                            // episodes in the season object; the real number is
                                            // written once the object has been read.
                                            put("digest", digest); put("n", -1); put("series", episode.optString("SeriesId")); put("e", episode.optInt("IndexNumber")); put("id", id); put("body", episode.toString().toByteArray(Charsets.UTF_8))
                                        })
                                    }
                                    reader.endArray()
                                }
                                else -> reader.skipValue()
                            }
                            reader.endObject()
                            // For {"episodes":[…],"indexNumber":2}, the episodes are first
                            // inserted with n=-1 and then set to 2 here.
                            positions.forEach { id -> db.update("page_episodes", ContentValues().apply { put("n", number) }, "digest=? AND id=?", arrayOf(digest, id)) }
                            // This adds one page_seasons row per series found in this season's
                            // episodes; a repeated number with the same series replaces the earlier
                            // row's name.
                            seriesIds.forEach { series ->
                                db.insertWithOnConflict("page_seasons", null, ContentValues().apply {
                                    put("digest", digest); put("n", number); put("series", series); put("name", name)
                                }, SQLiteDatabase.CONFLICT_REPLACE)
                            }
                        }
                        reader.endArray()
                    } else if (key == "directory") {
                        val directory = JSONObject()
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val field = reader.nextName()
                            // Only these four fields are dropped from the header copy of
                            // directory; every other field is kept as parsed.
                            if (field in setOf("seasons", "versions", "unassigned", "resourceIDs")) reader.skipValue() else directory.put(field, value(reader, gate))
                        }
                        reader.endObject()
                        header.put(key, directory)
                    } else header.put(key, value(reader, gate))
                }
                reader.endObject()
            }
            // The header row is written last, after all season and episode rows of this digest.
            db.insertOrThrow("page_headers", null, ContentValues().apply { put("digest", digest); put("body", header.toString().toByteArray(Charsets.UTF_8)) })
            gate()
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Reads the stored body in 256 KiB slices. */
    private fun body(db: SQLiteDatabase, table: String, digest: String, id: String?): JSONObject {
        // A null id is used for page_headers, which has no id column and one row per digest.
        val where = if (id == null) "digest=?" else "digest=? AND id=?"
        val args = if (id == null) arrayOf(digest) else arrayOf(digest, id)
        // The body's byte length is read first; it must be between 1 byte and 8 MiB (8 shl 20).
        val total = db.rawQuery("SELECT length(CAST(body AS BLOB)) FROM $table WHERE $where", args).use { require(it.moveToFirst()); it.getInt(0) }
        require(total in 1..((8 shl 20)))
        val output = ByteArray(total)
        var copied = 0
        while (copied < total) {
            // For 600000 bytes, the slices are 262144, 262144 and 75712 bytes; substr counts from
            // 1, hence copied + 1.
            val block = minOf(256 * 1024, total - copied)
            db.rawQuery("SELECT substr(CAST(body AS BLOB),${copied + 1},$block) FROM $table WHERE $where", args).use { cursor ->
                require(cursor.moveToFirst())
                val chunk = cursor.getBlob(0)
                chunk.copyInto(output, copied)
            }
            copied += block
        }
        return JSONObject(String(output, Charsets.UTF_8))
    }

    /**
     * Returns whether a header row exists for the digest.
     */
    fun exists(db: SQLiteDatabase, digest: String): Boolean = db.rawQuery("SELECT 1 FROM page_headers WHERE digest=?", arrayOf(digest)).use { it.moveToFirst() }

    /**
     * page selects 30 distinct episode numbers at a time; windowEpisode instead selects up to 3
     * numbers starting at that episode.
     */
    fun read(db: SQLiteDatabase, digest: String, season: Int?, page: Int, windowEpisode: Int? = null): JSONObject {
        require(page >= 0)
        val header = body(db, "page_headers", digest, null)
        val seasons = JSONArray()
        // A requested season is used only if it has a row; otherwise the smallest positive season
        // number is used, else the smallest number at all, so seasons {0,1,2} select 1 and {0}
        // selects 0.
        val selected = season?.takeIf { number -> db.rawQuery("SELECT 1 FROM page_seasons WHERE digest=? AND n=?", arrayOf(digest, number.toString())).use { it.moveToFirst() } }
            ?: db.rawQuery("SELECT COALESCE(MIN(CASE WHEN n>0 THEN n END),MIN(n)) FROM page_seasons WHERE digest=?", arrayOf(digest)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val selectedEpisodes = ArrayList<Int>()
        // Page mode skips page*30 distinct numbers, so page 2 starts at OFFSET 60; DISTINCT makes
        // episodes of several series with the same number count once.
        db.rawQuery(if (windowEpisode == null) "SELECT DISTINCT e FROM page_episodes WHERE digest=? AND n=? ORDER BY e LIMIT 30 OFFSET ${page.toLong() * 30}" else "SELECT DISTINCT e FROM page_episodes WHERE digest=? AND n=? AND e>=${windowEpisode.coerceAtLeast(1)} ORDER BY e LIMIT 3", arrayOf(digest, selected.toString())).use { c -> while (c.moveToNext()) selectedEpisodes += c.getInt(0) }
        db.rawQuery("SELECT n,series,name FROM page_seasons WHERE digest=? ORDER BY n,series", arrayOf(digest)).use { seasonCursor ->
            while (seasonCursor.moveToNext()) {
                val number = seasonCursor.getInt(0)
                val series = seasonCursor.getString(1)
                val seasonArray = JSONArray()
                // The count is taken per season number across all series, so every series row of
                // that season reports the same total.
                val count = db.rawQuery("SELECT COUNT(DISTINCT e) FROM page_episodes WHERE digest=? AND n=?", arrayOf(digest, number.toString())).use { c -> c.moveToFirst(); c.getInt(0) }
                val positions = if (number == selected) selectedEpisodes.toList() else emptyList()
                // In window mode, when the selected season yields fewer than 3 numbers, the next
                // higher season fills the rest; if 1 was found, 2 come from that season.
                val boundarySeason = if (windowEpisode == null || number <= selected || selectedEpisodes.size >= 3) null else db.rawQuery("SELECT MIN(n) FROM page_seasons WHERE digest=? AND n>?", arrayOf(digest, selected.toString())).use { c -> c.moveToFirst(); c.getInt(0) }
                val boundaryPositions = if (number != boundarySeason) emptyList() else ArrayList<Int>().also { values ->
                    db.rawQuery("SELECT DISTINCT e FROM page_episodes WHERE digest=? AND n=? ORDER BY e LIMIT ${3 - selectedEpisodes.size}", arrayOf(digest, number.toString())).use { c -> while (c.moveToNext()) values += c.getInt(0) }
                }
                // The selected season never gets boundary positions, because boundarySeason is
                // only set for higher numbers.
                val effectivePositions = positions.ifEmpty { boundaryPositions }
                // Each series row only receives its own episodes with the chosen numbers, ordered
                // by number and then by id.
                if (effectivePositions.isNotEmpty()) db.rawQuery("SELECT id FROM page_episodes WHERE digest=? AND n=? AND series=? AND e IN (${effectivePositions.joinToString(",")}) ORDER BY e,id", arrayOf(digest, number.toString(), series)).use { c -> while (c.moveToNext()) seasonArray.put(body(db, "page_episodes", digest, c.getString(0))) }
                // Only the selected season reports the requested page; all other seasons report
                // pageIndex 0.
                seasons.put(JSONObject().put("id", "page:$series:$number").put("name", seasonCursor.getString(2)).put("indexNumber", number).put("seriesID", series).put("episodeCount", count).put("pageIndex", if (number == selected) page else 0).put("episodes", seasonArray))
            }
        }
        return header.put("seasons", seasons).put("paged", true)
    }

    /**
     * Removes rows of every digest that no longer appears in the blobs table.
     */
    fun prune(db: SQLiteDatabase) {
        listOf("page_headers", "page_seasons", "page_episodes").forEach { db.execSQL("DELETE FROM $it WHERE digest NOT IN (SELECT digest FROM blobs)") }
    }
}
