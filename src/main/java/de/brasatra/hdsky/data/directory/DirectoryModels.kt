/*
 * Byte caps for manifest validation: 8 MiB per body, 32 MiB raw.
 */
package de.brasatra.hdsky.data.directory

internal const val DIRECTORY_BODY_LIMIT = 8 * 1024 * 1024
internal const val DIRECTORY_COMPRESSED_LIMIT = 8 * 1024 * 1024
internal const val DIRECTORY_RAW_LIMIT = 32 * 1024 * 1024
