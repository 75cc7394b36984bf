package de.brasatra.hdsky.data.external

/** One media library (Emby view) of an external server, as ExternalEmbyMedia.libraries reads it. */
data class ExternalLibrary(val id: String, val title: String)
