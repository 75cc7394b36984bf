@file:JvmName("EmbyVaultV1Kt")

package de.brasatra.hdsky.data.external

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Normalizes an address to an https URL whose path ends in /emby; rejects credentials, query and fragment. */
fun normalizeExternalEmbyAddress(input: String): String {
    val trimmed = input.trim()
    // Input without a scheme is treated as https; any other scheme fails the check below.
    val url = (if ("://" in trimmed) trimmed else "https://$trimmed").toHttpUrlOrNull()
        ?: throw VaultFormatError()
    if (!url.isHttps || url.encodedUsername.isNotEmpty() || url.encodedPassword.isNotEmpty() ||
        url.query != null || url.fragment != null || trimmed.substringAfter("://").substringBefore('/').contains('@')
    ) throw VaultFormatError()
    val path = url.encodedPath.trimEnd('/')
    // "/media/" becomes "/media/emby"; an existing "/emby" suffix is kept.
    val base = if (path.endsWith("/emby")) path else "$path/emby"
    return url.newBuilder().encodedPath(base).build().toString()
}
