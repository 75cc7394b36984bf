/*
 * Checks a JSON directory body of at most 8 MiB and collects its media IDs. It streams through
 * DirectoryJson with a recursive walk that uses Place to track where it is. Root keys lead into
 * the directory, the item lists and the seasons; only "id" under the directory and "Id" under a
 * media entry are captured. A private-looking key or a URL string carrying credentials aborts with
 * an exception. aliases then calls finish and requires a matching identity and at least one ID.
 */
package de.brasatra.hdsky.data.directory

import java.io.ByteArrayInputStream
import java.net.URLDecoder

object DirectoryBody {
    private enum class Place { ROOT, DIRECTORY, MEDIA_LIST, MEDIA, SEASON_LIST, SEASON, OTHER, WORK_ID, MEDIA_ID }

    // 校验目录正文并收集媒体ID，目录ID须与 work 一致
    fun aliases(bytes: ByteArray, work: String, check: () -> Unit = {}): Set<String> {
        require(bytes.size <= 8 * 1_048_576)
        val ids = LinkedHashSet<String>()
        // use closes the reader even when a require throws partway.
        directoryReader(ByteArrayInputStream(bytes)).use { reader ->
            var identity = ""
            val json = DirectoryJson(reader, check)
            // Identity arrives through a callback, so a later directory "id" overwrites an earlier
            // one.
            walk(json, { identity = it }, ids, Place.ROOT, 0)
            json.finish()
            if (identity != work || ids.isEmpty()) throw IllegalArgumentException("详情身份不符或媒体ID缺失")
        }
        return ids
    }

    private fun walk(
        json: DirectoryJson,
        identity: (String) -> Unit,
        ids: MutableSet<String>,
        place: Place,
        depth: Int
    ) {
        require(depth < 64)
        when (json.kind()) {
            '{' -> json.objectFields { key ->
                require(key.lowercase().replace("_", "").replace("-", "") !in privateKeys) { "目录含私有字段" }
                val next = when {
                    place == Place.ROOT && key == "directory" -> Place.DIRECTORY
                    // Both lists map to MEDIA_LIST, so each element becomes a MEDIA entry.
                    place == Place.ROOT && key in setOf("relatedItems", "unassignedItems") -> Place.MEDIA_LIST
                    place == Place.ROOT && key == "seasons" -> Place.SEASON_LIST
                    place == Place.DIRECTORY && key == "id" -> Place.WORK_ID
                    place == Place.MEDIA && key == "Id" -> Place.MEDIA_ID
                    // Episodes reuse MEDIA_LIST, so episode IDs are collected just like related
                    // items.
                    place == Place.SEASON && key == "episodes" -> Place.MEDIA_LIST
                    else -> Place.OTHER
                }
                walk(json, identity, ids, next, depth + 1)
            }
            '[' -> json.elements {
                val next = when (place) {
                    Place.MEDIA_LIST -> Place.MEDIA
                    Place.SEASON_LIST -> Place.SEASON
                    else -> Place.OTHER
                }
                walk(json, identity, ids, next, depth + 1)
            }
            '"' -> when (place) {
                Place.WORK_ID -> identity(json.string())
                Place.MEDIA_ID -> {
                    val value = json.string()
                    require(value.isNotBlank())
                    ids.add(value)
                    // Duplicates do not grow the set, so the cap counts distinct IDs only.
                    require(ids.size <= 100_000)
                }
                else -> publicString(json)
            }
            else -> {
                // A non-string value where an ID belongs is rejected, not skipped.
                require(place != Place.WORK_ID && place != Place.MEDIA_ID)
                json.skip(depth)
            }
        }
    }

    // 只保留前 8 个字符判断是否为地址，是地址时才完整收集并检查认证信息
    private fun publicString(json: DirectoryJson) {
        val out = StringBuilder()
        var seen = 0
        var capture = false
        json.text { ch ->
            if (seen < 8 || capture) {
                require(out.length < 8192)
                out.append(ch)
            }
            seen++
            if (seen == 8) capture = out.startsWith("http://", true) || out.startsWith("https://", true)
        }
        // Strings shorter than 8 characters are still tested here, because out holds all of them.
        if (out.startsWith("http://", true) || out.startsWith("https://", true)) {
            val value = URLDecoder.decode(out.toString(), "UTF-8")
            require(!Regex("(?i)([?&](api_key|access_token|token|password)=|https?://[^/]*@)").containsMatchIn(value)) { "目录含认证地址" }
        }
    }

    private val privateKeys = setOf(
        "userdata", "accesstoken", "token", "apikey", "password", "authorization", "cookie", "headers",
        "requiredhttpheaders", "directstreamurl", "playbackurl"
    )
}
