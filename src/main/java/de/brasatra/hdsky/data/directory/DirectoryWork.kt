/*
 * Holds one work's id, digest, parent ids and byte size.
 */
package de.brasatra.hdsky.data.directory

data class DirectoryWork(val id: String, val digest: String, val parents: Set<String>, val bytes: Int)
