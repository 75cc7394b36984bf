/*
 * Pairs a directory version string with its parts.
 */
package de.brasatra.hdsky.data.directory

data class DirectoryEnvelope(
    val version: String,
    val parts: List<DirectoryPart>,
)
