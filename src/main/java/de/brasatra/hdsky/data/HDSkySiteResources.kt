package de.brasatra.hdsky.data

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.SiteTorrentDetail
import de.brasatra.hdsky.model.SiteTorrentPage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** A site page relayed by the portal (the HTML as the site served it, plus the relay's cache facts). */
data class HDSkySiteResourceRelayResult(
    val html: String,
    val fromCache: Boolean,
    val cacheStale: Boolean,
    val cachedAtMs: Long,
)

/** Reads the site's torrent list and detail pages (NexusPHP layout: torrents.php, details.php). */
object HDSkySiteParser {
    private val categoryPattern = Regex("""name="cat(\d+)"[^>]*>\s*<a[^>]*>\s*<img[^>]*alt="([^"]*)"""")
    private val rowIdPattern = Regex("""href="details\.php\?id=(\d+)""")
    private val titlePattern = Regex("""<a[^>]*title="([^"]*)"[^>]*href="details\.php\?id=\d+""")
    private val boldTitlePattern = Regex("""href="details\.php\?id=\d+[^"]*"[^>]*>\s*<b>(.*?)</b>""", RegexOption.DOT_MATCHES_ALL)
    private val subtitlePattern = Regex("""</b>\s*</a>.*?<br\s*/?>(.*?)</td>""", RegexOption.DOT_MATCHES_ALL)
    private val categoryImagePattern = Regex("""<img[^>]*class="c_[^"]*"[^>]*alt="([^"]*)"""")
    private val promotionPattern = Regex("""<img[^>]*class="pro_[^"]*"[^>]*alt="([^"]*)"""")
    private val posterPattern = Regex("""data-poster="([^"]+)"""")
    private val publishedPattern = Regex("""<span title="(\d{4}-\d\d-\d\d \d\d:\d\d(?::\d\d)?)"""")
    private val sizePattern = Regex(""">\s*([\d.]+)\s*<br\s*/?>\s*([KMGTP]?i?B)\s*<""")
    private val seedersPattern = Regex("""#seeders"[^>]*>(?:<[^>]+>)*\s*(\d+)""")
    private val leechersPattern = Regex("""#leechers"[^>]*>(?:<[^>]+>)*\s*(\d+)""")
    private val snatchedPattern = Regex("""viewsnatches\.php\?id=\d+"[^>]*>(?:<[^>]+>)*\s*(\d+)""")
    private val nextPagePattern = Regex("""<a[^>]+page=\d+[^>]*>\s*(?:<b[^>]*>)?\s*下一页""")

    private val detailTitlePattern = Regex("""<h1[^>]*id="top"[^>]*>(.*?)</h1>""", RegexOption.DOT_MATCHES_ALL)
    private val detailSubtitlePattern = Regex("""副标题</td>\s*<td[^>]*>(.*?)</td>""", RegexOption.DOT_MATCHES_ALL)
    private val detailDownloadPattern = Regex("""href="((?:https?://[^"]*/)?download\.php\?id=\d+[^"]*)"""")
    private val detailSizePattern = Regex("""大小：</b>\s*([\d.]+\s*[KMGTP]?i?B)""")
    private val detailDescriptionPattern = Regex("""<div id="kdescr">(.*?)</div>""", RegexOption.DOT_MATCHES_ALL)
    private val imagePattern = Regex("""<img[^>]*src="([^"]+)"""")

    fun decode(text: String): String = text
        .replace(Regex("""&#(\d+);""")) { it.groupValues[1].toInt().let { cp -> if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else cp.toChar().toString() } }
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&")

    fun plain(html: String): String = decode(html.replace(Regex("""<br\s*/?>"""), "\n").replace(Regex("""<[^>]+>"""), ""))
        .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    /** A list page; [page] is the 1-based page that was asked for. */
    fun parseList(relay: HDSkySiteResourceRelayResult, page: Int): SiteTorrentPage {
        val html = relay.html
        val categories = categoryPattern.findAll(html)
            .map { SiteResourceCategory(it.groupValues[1].toInt(), decode(it.groupValues[2]).trim()) }
            .distinctBy { it.id }.toList()
        val items = torrentRows(html).mapNotNull { row ->
            val id = rowIdPattern.find(row)?.groupValues?.get(1)?.toLongOrNull() ?: return@mapNotNull null
            if (!row.contains("torrentname") && !row.contains("title=")) return@mapNotNull null
            parseRow(id, row)
        }.distinctBy { it.id }
        return SiteTorrentPage(
            items = items,
            categories = categories,
            page = page,
            hasNextPage = nextPagePattern.containsMatchIn(html),
            fromCache = relay.fromCache,
            cachedAt = relay.cachedAtMs,
            cacheStale = relay.cacheStale,
        )
    }

    /** The rows of the torrents table; rows of tables nested in a row (the title cell's) stay in it. */
    private fun torrentRows(html: String): List<String> {
        val start = html.indexOf("class=\"torrents\"")
        if (start < 0) return emptyList()
        val rows = mutableListOf<String>()
        var depth = 1
        var rowStart = -1
        for (tag in Regex("""<(/?)(table|tr)[\s>]""", RegexOption.IGNORE_CASE).findAll(html, start)) {
            val closing = tag.groupValues[1] == "/"
            val isTable = tag.groupValues[2].equals("table", ignoreCase = true)
            when {
                isTable && !closing -> depth++
                isTable && closing -> {
                    depth--
                    if (depth == 0) {
                        if (rowStart >= 0) rows += html.substring(rowStart, tag.range.first)
                        break
                    }
                }
                !closing && depth == 1 -> {
                    if (rowStart >= 0) rows += html.substring(rowStart, tag.range.first)
                    rowStart = tag.range.first
                }
            }
        }
        return rows
    }

    private fun parseRow(id: Long, row: String): SiteTorrent {
        val title = titlePattern.find(row)?.groupValues?.get(1)?.let(::decode)
            ?: boldTitlePattern.find(row)?.groupValues?.get(1)?.let(::plain).orEmpty()
        val size = sizePattern.find(row)?.let { "${it.groupValues[1]} ${it.groupValues[2]}" }.orEmpty()
        return SiteTorrent(
            id = id,
            title = title.trim(),
            subtitle = subtitlePattern.find(row)?.groupValues?.get(1)?.let(::plain)?.replace('\n', ' ').orEmpty(),
            posterUrl = posterPattern.find(row)?.groupValues?.get(1)?.let(::decode).orEmpty(),
            category = categoryImagePattern.find(row)?.groupValues?.get(1)?.let(::decode).orEmpty(),
            size = size,
            seeders = seedersPattern.find(row)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            leechers = leechersPattern.find(row)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            completed = snatchedPattern.find(row)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            published = publishedPattern.find(row)?.groupValues?.get(1).orEmpty(),
            promotion = promotionPattern.find(row)?.groupValues?.get(1)?.let(::decode).orEmpty(),
        )
    }

    /** A detail page; [known] is the list row of the same torrent, whose fields fill what the page lacks. */
    fun parseDetail(relay: HDSkySiteResourceRelayResult, id: Long, known: SiteTorrent?): SiteTorrentDetail {
        val html = relay.html
        val description = detailDescriptionPattern.find(html)?.groupValues?.get(1).orEmpty()
        val poster = imagePattern.find(description)?.groupValues?.get(1)?.let(::decode).orEmpty()
        val base = known ?: SiteTorrent(id = id, title = "")
        val title = detailTitlePattern.find(html)?.groupValues?.get(1)
            ?.substringBefore("&nbsp;")?.let(::plain).orEmpty()
        val torrent = base.copy(
            title = title.ifBlank { base.title },
            subtitle = detailSubtitlePattern.find(html)?.groupValues?.get(1)?.let(::plain)?.ifBlank { null } ?: base.subtitle,
            size = detailSizePattern.find(html)?.groupValues?.get(1) ?: base.size,
            posterUrl = base.posterUrl.ifBlank { poster },
        )
        return SiteTorrentDetail(
            torrent = torrent,
            posterUrl = poster.ifBlank { base.posterUrl },
            downloadUrl = detailDownloadPattern.find(html)?.groupValues?.get(1)?.let(::decode).orEmpty(),
            description = plain(description),
            fromCache = relay.fromCache,
        )
    }
}

/** What the app keeps about the site on this device: the login cookie and the category order. */
class HDSkySiteStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("hdsky_site", Context.MODE_PRIVATE)

    var cookie: String
        get() = preferences.getString("cookie", "").orEmpty()
        set(value) = preferences.edit().putString("cookie", value).apply()

    /** The HDSky UID the cookie was last backed up for. */
    var cookieSyncedUid: Long
        get() = preferences.getLong("cookie_synced_uid", 0L)
        set(value) = preferences.edit().putLong("cookie_synced_uid", value).apply()

    var categoryOrder: List<Int>
        get() = preferences.getString("category_order", "").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
        set(value) = preferences.edit().putString("category_order", value.joinToString(",")).apply()
}

/** Fetches .torrent files from the site with the stored login cookie. */
object HDSkySiteDownloads {
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    fun absoluteUrl(url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("//") -> "https:$url"
        else -> ServerSettings.siteUrl.trimEnd('/') + "/" + url.trimStart('/')
    }

    suspend fun torrentFile(downloadUrl: String, cookie: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(absoluteUrl(downloadUrl)).header("Cookie", cookie).build()
        client.newCall(request).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // A .torrent is a bencoded dictionary; anything else is the site's login or error page.
            if (!response.isSuccessful || bytes.isEmpty() || bytes[0] != 'd'.code.toByte()) {
                throw IllegalStateException("下载种子文件失败，HDSKY Cookie 可能已失效")
            }
            bytes
        }
    }
}

/** Poster images of site torrents: the URL as given, then fallbacks; requests carry the site as referer. */
object HDSkyPosterImages {
    @Volatile private var loader: ImageLoader? = null

    fun candidates(posterUrl: String): List<String> {
        val absolute = HDSkySiteDownloads.absoluteUrl(posterUrl.trim())
        val alternate = when {
            absolute.startsWith("http://") -> "https://" + absolute.removePrefix("http://")
            absolute.startsWith("https://") -> "http://" + absolute.removePrefix("https://")
            else -> null
        }
        return listOfNotNull(absolute, alternate).distinct()
    }

    fun request(context: Context, posterUrl: String, candidateUrl: String): ImageRequest =
        ImageRequest.Builder(context)
            .data(candidateUrl)
            .addHeader("Referer", ServerSettings.siteUrl.trimEnd('/') + "/")
            .memoryCacheKey(candidateUrl)
            .diskCacheKey(posterUrl)
            .crossfade(true)
            .build()

    fun imageLoader(context: Context): ImageLoader =
        loader ?: synchronized(this) { loader ?: ImageLoader.Builder(context.applicationContext).build().also { loader = it } }
}
