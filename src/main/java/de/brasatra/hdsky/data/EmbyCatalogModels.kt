/*
 * Turns stored catalog JSON into EmbyCatalog models and strips secrets from JSON before it is
 * cached. parseCatalog builds series items from relatedItems and seasons from the seasons array,
 * and looks up library names by item Id. sanitizeCatalog recurses through nested objects and
 * arrays.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.data.directory.directoryPresentation
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each relatedItem is presented from its own CatalogDirectory or else the root directory, and the
 * returned catalog keeps local false.
 */
internal fun EmbyApi.parseCatalog(root: JSONObject, session: EmbySession): EmbyCatalog {
  val libraryNames = root.optJSONObject("libraryNames") ?: JSONObject()
  val items = objects(root.optJSONArray("relatedItems")).map { serialized ->
    val item = parseEmbyMediaItem(serialized, session)
    // CatalogDirectory je Item, sonst das Top-Level-directory.
    val sourceDirectory = serialized.optJSONObject("CatalogDirectory")
      ?: root.optJSONObject("directory")
    val display = directoryPresentation(
      item,
      sourceDirectory,
      // CatalogArtwork als Bildquelle.
      serialized.optJSONObject("CatalogArtwork"),
      session,
    )
    display.copy(versionLibraryName = libraryNames.optString(display.id))
  }
  val seasons = objects(root.optJSONArray("seasons")).flatMap { seasonSource ->
    val season = seasonSource.optInt("indexNumber")
    val seriesEpisodes = objects(seasonSource.optJSONArray("episodes")).map { serialized ->
      val episode = parseEmbyMediaItem(serialized, session)
      val episodeSource = serialized.optJSONObject("CatalogDirectory")
        ?: root.optJSONObject("directory")
      directoryPresentation(episode, episodeSource, null, session)
    }
    // Ohne Episoden die Staffel einzeln per seriesID.
    val groups = seriesEpisodes.groupBy { it.seriesId }.ifEmpty {
      seasonSource.optString("seriesID").takeIf { it.isNotBlank() }
        ?.let { mapOf(it to emptyList<EmbyMediaItem>()) } ?: emptyMap()
    }
    groups.map { (seriesId, episodes) ->
      val series = items.firstOrNull { it.id == seriesId }
      // Stabile ID aus seriesId und Staffel.
      val key = "$seriesId:$season"
      val seriesLabel = seasonSource.optString("name")
      val totalEpisodes = seasonSource.optInt("episodeCount")
      val pageIndex = seasonSource.optInt("pageIndex")
      // For seriesId S1 and indexNumber 2 the id is catalog:S1:2. Episodes with a blank series
      // name take the name of the matching item.
      EmbySeason(
        id = "catalog:$key",
        name = seriesLabel,
        indexNumber = season,
        episodes = episodes.map { episode ->
          episode.copy(
            seriesName = episode.seriesName.ifBlank { series?.name.orEmpty() },
            parentIndexNumber = season,
            versionLibraryName = libraryNames.optString(seriesId),
          )
        },
        versionLabel = episodes.firstOrNull()?.mediaVersionLabel().orEmpty(),
        seriesId = seriesId,
        episodeCount = totalEpisodes,
        pageIndex = pageIndex,
      )
    }
  }
  return EmbyCatalog(items, seasons)
}

/**
 * Non-object elements are skipped, and null gives an empty list.
 */
fun objects(array: JSONArray?): List<JSONObject> =
  array?.let { source -> (0 until source.length()).mapNotNull { source.optJSONObject(it) } } ?: emptyList()

internal fun sanitizeCatalog(value: Any?): Any? = when (value) {
  is JSONObject -> JSONObject().apply {
    val keys = value.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val lower = key.lowercase()
      if ("token" in lower || "password" in lower || "url" in lower || lower in setOf("userdata", "headers", "requiredhttpheaders", "authorization", "cookie")) continue
      put(key, sanitizeCatalog(value.get(key)))
    }
  }
  is JSONArray -> JSONArray().apply { for (index in 0 until value.length()) put(sanitizeCatalog(value.get(index))) }
  is String -> if (value.startsWith("http://", true) || value.startsWith("https://", true)) "" else value
  else -> value
}
