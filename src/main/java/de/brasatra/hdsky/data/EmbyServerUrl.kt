package de.brasatra.hdsky.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parses what the user typed (a bare "host:port" gets http://) into an http(s) URL with a host and
 * no credentials, query or fragment; null when that is not possible.
 */
private fun parseEmbyServerUrl(raw: String): HttpUrl? {
    val trimmed = raw.trim().trimEnd('/')
    if (trimmed.isBlank()) return null
    val withScheme = if (trimmed.contains("://")) trimmed else "http://$trimmed"
    val url = withScheme.toHttpUrlOrNull() ?: return null
    if (url.scheme != "http" && url.scheme != "https") return null
    if (url.host.isBlank() || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
    if (url.query != null || url.fragment != null) return null
    return url
}

/** The canonical form: scheme://host[:port][/path] without a trailing slash. */
private fun HttpUrl.embyBase(): String = toString().trimEnd('/')

fun isValidEmbyServerUrl(url: String): Boolean = parseEmbyServerUrl(url) != null

fun isAllowedEmbyServerUrl(url: String): Boolean = isValidEmbyServerUrl(url)

fun normalizeUnrestrictedEmbyUrl(raw: String, blankMessage: String): String {
    require(raw.isNotBlank()) { blankMessage }
    return parseEmbyServerUrl(raw)?.embyBase() ?: throw IllegalArgumentException("Emby 服务器地址格式不正确")
}

fun normalizeAllowedEmbyUrl(raw: String, allowBlank: Boolean, blankMessage: String): String {
    if (raw.isBlank() && allowBlank) return ""
    val normalized = normalizeUnrestrictedEmbyUrl(raw, blankMessage)
    require(isAllowedEmbyServerUrl(normalized)) { "Emby 服务器地址格式不正确" }
    return normalized
}

fun normalizeRouteUrl(raw: String): String =
    parseEmbyServerUrl(raw)?.embyBase()?.takeIf(::isAllowedEmbyServerUrl)
        ?: throw IllegalArgumentException("线路地址格式不正确")

/** The host (with a non-default port) of a route URL, or the URL itself when it does not parse. */
fun defaultEmbyRouteName(url: String): String =
    parseEmbyServerUrl(url)?.let { parsed ->
        if (parsed.port == HttpUrl.defaultPort(parsed.scheme)) parsed.host else "${parsed.host}:${parsed.port}"
    } ?: url

/** Splits a pasted list of addresses at line breaks, commas, semicolons and whitespace. */
fun splitRouteInputs(raw: String): List<String> =
    raw.split(Regex("[\\s,，;；]+")).map { it.trim() }.filter { it.isNotBlank() }.distinct()
