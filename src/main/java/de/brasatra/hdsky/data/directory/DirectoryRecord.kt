/*
 * Pairs a directory entry's id and digest with the file holding its body.
 */
package de.brasatra.hdsky.data.directory

import java.io.File

data class DirectoryRecord(
    val id: String,
    val digest: String,
    val body: File
)
