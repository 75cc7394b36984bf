package de.brasatra.hdsky.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Changes root in place and returns it. Returns null when no relatedItems Id is in allowed.
 */
fun filterCatalogPermissions(root: JSONObject, allowed: Set<String>): JSONObject? {
  val items = objects(root.optJSONArray("relatedItems")).filter { it.optString("Id") in allowed }
  if (items.isEmpty()) return null
  val allowedIds = items.map { it.optString("Id") }.toSet()
  root.put("relatedItems", JSONArray(items))
  // The name and ID maps keep only entries for surviving items.
  listOf("libraryNames", "libraryIDs").forEach { key ->
    root.optJSONObject(key)?.let { values ->
      root.put(key, JSONObject().also { filtered -> allowedIds.forEach { id -> if (values.has(id)) filtered.put(id, values.get(id)) } })
    }
  }
  // Seasons are kept even when all their episodes are filtered out.
  objects(root.optJSONArray("seasons")).forEach { season ->
    season.put(
      "episodes",
      JSONArray(objects(season.optJSONArray("episodes")).filter { it.optString("SeriesId") in allowedIds }),
    )
  }
  return root
}
