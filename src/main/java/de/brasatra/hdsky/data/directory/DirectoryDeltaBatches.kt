/*
 * Splits ids, in iteration order, into batches of at most 16 ids, starting a new batch before
 * bytes would exceed 3,145,728.
 */
package de.brasatra.hdsky.data.directory

/**
 * 将新增 ID 合并为至多 16 条或 3 MiB 的请求批。
 */
fun directoryDeltaBatches(
    ids: Set<String>,
    works: Map<String, DirectoryWork>,
): List<Set<String>> {
    val batches = mutableListOf<Set<String>>()
    var current = linkedSetOf<String>()
    var size = 0L
    ids.forEach { id ->
        val bytes = works.getValue(id).bytes.toLong()
        // An oversized work still gets a batch of its own, because a split needs a non-empty
        // batch.
        if (current.isNotEmpty() && (current.size >= 16 || size + bytes > 3_145_728L)) {
            batches.add(current)
            current = linkedSetOf()
            size = 0L
        }
        current.add(id)
        size += bytes
    }
    if (current.isNotEmpty()) batches.add(current)
    return batches
}
