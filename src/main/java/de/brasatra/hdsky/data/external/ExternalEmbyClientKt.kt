@file:JvmName("ExternalEmbyClientKt")

package de.brasatra.hdsky.data.external

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Same origin means both https with equal host and port.
 */
fun sameOrigin(first: HttpUrl, second: HttpUrl) =
    first.isHttps && second.isHttps && first.host == second.host && first.port == second.port

/** Appends path segments to the address; each segment is percent-encoded by OkHttp. */
fun endpoint(address: String, vararg segments: String): HttpUrl = address.toHttpUrl().newBuilder().apply {
    // A '/' inside a segment is encoded, so one segment never adds extra path levels.
    segments.forEach(::addPathSegment)
}.build()
