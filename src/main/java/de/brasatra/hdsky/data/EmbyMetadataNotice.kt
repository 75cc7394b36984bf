/*
 * Carries the epoch-millisecond time when a rate-limited metadata search may be retried.
 */
package de.brasatra.hdsky.data

data class EmbyMetadataNotice(val retryAtMs: Long)
