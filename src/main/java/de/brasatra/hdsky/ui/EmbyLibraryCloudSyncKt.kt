/*
 * Converts library ids between local and cloud forms for two virtual libraries, and passes all
 * other ids through unchanged.
 */
@file:JvmName("EmbyLibraryCloudSyncKt")

package de.brasatra.hdsky.ui

/**
 * Both recently-added ids map to one cloud id, which localId maps back to "hdsky:recent-added".
 */
fun cloudId(id: String): String = when (id) {
    "hdsky:recent-added", "hdsky.mobile.recently-added" -> "hdsky.virtual.recently-added"
    "hdsky:classified-series" -> "hdsky.virtual.classified-series"
    else -> id
}

fun localId(id: String): String = when (id) {
    "hdsky.mobile.recently-added" -> "hdsky:recent-added"
    "hdsky.virtual.recently-added" -> "hdsky:recent-added"
    "hdsky.virtual.classified-series" -> "hdsky:classified-series"
    else -> id
}
