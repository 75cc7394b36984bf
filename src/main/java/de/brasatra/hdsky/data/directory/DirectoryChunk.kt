/*
 * Describes a directory chunk: its id, digest, two byte sizes and works.
 */
package de.brasatra.hdsky.data.directory

data class DirectoryChunk(val id: String, val digest: String, val bytes: Int, val rawBytes: Int, val works: Set<String>)
