/*
 * Describes one file with its SHA-256 text, raw byte count and codec.
 */
package de.brasatra.hdsky.data.directory

import java.io.File

data class DirectoryPart(val file: File, val sha256: String, val rawBytes: Int, val codec: String)
