/*
 * Selects hero artwork: candidates are grouped per category, then up to two are chosen by trying
 * each version's artwork through a caller-supplied loader, alongside owner hashing and size
 * checks.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import java.security.MessageDigest

internal val heroCategories = listOf("国语剧", "欧美剧", "日韩剧", "动漫")

/**
 * A blank server or user gives an empty owner, and a trailing slash on the server does not change
 * the hash.
 */
internal fun heroOwner(server: String, userId: String): String =
    if (server.isBlank() || userId.isBlank()) "" else
        heroHash("${server.trimEnd('/')}\n$userId")

internal fun heroHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * Yields one list per category in heroCategories order, from libraries whose name holds both the
 * marker and the category, newest first, with each item tagged with its section's library name.
 */
internal fun heroCandidateGroups(sections: List<EmbyLibrarySection>): List<List<EmbyMediaItem>> =
    heroCategories.map { category ->
        sections
            .filter { "纯净" in it.library.name && category in it.library.name }
            .flatMap { section -> section.items.map { it.copy(versionLibraryName = section.library.name) } }
            .groupMediaVersions()
            .sortedByDescending { it.dateCreated }
    }

internal fun artworkCandidates(item: EmbyMediaItem): List<String> =
    (item.artworkUrls + item.backdropUrl).filter { it.isNotBlank() }.distinct()

internal suspend fun <T> selectHeroCategory(
    groups: List<EmbyMediaItem>,
    load: suspend (EmbyMediaItem, String) -> T?
): List<Pair<EmbyMediaItem, T>> {
    val selected = mutableListOf<Pair<EmbyMediaItem, T>>()
    for (group in groups) {
        // At most one hero per group: the first artwork of the newest version that loads
        versions@ for (version in group.rawMediaVersions().sortedByDescending { it.dateCreated }) {
            for (url in artworkCandidates(version)) {
                val loaded = load(version, url) ?: continue
                selected += group to loaded
                break@versions
            }
        }
        // Stops after two heroes, even when later groups could still load.
        if (selected.size == 2) return selected
    }
    return selected
}

internal fun isHeroLandscape(width: Int, height: Int): Boolean =
    height > 0 && width.toDouble() / height > 1.25

/** Power-of-two sample size that brings a stored hero down to about the 960x540 it was saved at. */
internal fun heroDecodeSample(width: Int, height: Int): Int {
    var sample = 1
    // For 3840x2160 the sample doubles to 2, then to 4 (960x540), and stops before 8; anything
    // under 1920x1080 stays at 1.
    while (width / (sample * 2) >= 960 && height / (sample * 2) >= 540) sample *= 2
    return sample
}
