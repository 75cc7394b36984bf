/*
 * Turns a JSON directory manifest into a DirectoryManifest, throwing from require or the JSON
 * getters on any inconsistency. Works are read first and indexed by id. Chunks are then checked
 * against that index so that every work belongs to exactly one chunk. Parent item ids must be
 * unique across all works.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.data.objects
import de.brasatra.hdsky.data.strings
import org.json.JSONObject

data class DirectoryManifest(
    val serverKey: String,
    val version: String,
    val revision: String,
    val works: Map<String, DirectoryWork>,
    val chunks: List<DirectoryChunk>,
    val resources: Int,
    val generation: String = ""
) {
    companion object {
        fun parse(root: JSONObject): DirectoryManifest {
            // Only schema version 1 with the gzip codec is accepted.
            require(root.getInt("schemaVersion") == 1 && root.getString("codec") == "gzip")
            // A missing fallbackWorkIDs array also fails, because the null-safe length yields null
            // rather than 0.
            require(root.optJSONArray("fallbackWorkIDs")?.length() == 0) { "目录覆盖尚不完整" }
            val works = mutableMapOf<String, DirectoryWork>()
            // Every parent item may belong to only one work.
            val parents = mutableSetOf<String>()
            root.getJSONArray("works").objects().forEach {
                val id = it.getString("id")
                val items = it.getJSONArray("itemIDs").strings()
                val expected = digest(it.getString("digest"))
                val w = DirectoryWork(
                    id,
                    expected,
                    items.toSet(),
                    it.getInt("bytes")
                )
                require(id.isNotBlank())
                // Comparing sizes catches duplicate items inside one work: ["a","a"] gives two
                // items but a one-element set.
                require(w.bytes in 1..DIRECTORY_BODY_LIMIT && items.size == w.parents.size && items.isNotEmpty())
                require(items.none { item -> item.isBlank() })
                // A non-null result from put means a repeated work id. The call to all stops at
                // the first parent that an earlier work already claimed.
                require(works.put(id, w) == null && w.parents.all(parents::add)) { "作品或父项身份冲突" }
            }
            require(works.size <= 20_000)
            val owners = mutableSetOf<String>()
            val ids = mutableSetOf<String>()
            val chunks = root.getJSONArray("chunks").objects().map { item ->
                val chunkWorks = item.getJSONArray("workIDs").strings()
                val id = item.getString("id")
                val digest = digest(item.getString("sha256"))
                val bytes = item.getInt("bytes")
                val raw = item.getInt("rawBytes")
                DirectoryChunk(
                    id,
                    digest,
                    bytes,
                    raw,
                    chunkWorks.toSet()
                ).also { chunk ->
                    require(ids.add(chunk.id))
                    require(chunkWorks.size == chunk.works.size && chunk.works.isNotEmpty())
                    require(chunk.bytes in 1..DIRECTORY_BODY_LIMIT)
                    require(chunk.rawBytes in 1..DIRECTORY_RAW_LIMIT)
                    // owners.add returns false when an earlier chunk already listed this work.
                    chunk.works.forEach { require(works.containsKey(it) && owners.add(it)) { "分片作品集合冲突" } }
                }
            }
            // Set equality means no work is left without a chunk. resourceCount must be at least
            // the number of distinct parents.
            require(owners == works.keys && parents.size <= root.getInt("resourceCount"))
            return DirectoryManifest(
                digest(root.getString("serverKey")),
                root.getString("version").also { require(it.isNotBlank()) },
                root.optString("revision"),
                works,
                chunks,
                root.getInt("resourceCount"),
                root.getString("generation").also { require(it.isNotBlank()) }
            )
        }

        /**
         * Accepts exactly 64 lowercase hex characters and returns the input unchanged.
         */
        private fun digest(value: String) = value.also { require(Regex("[a-f0-9]{64}").matches(it)) }
    }
}
