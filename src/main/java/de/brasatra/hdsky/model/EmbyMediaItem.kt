/*
 * Immutable model of one media entry, where nearly every field defaults to an empty, zero or false
 * value, so callers fill in only what they know. The versions list nests the same type, so an
 * entry can carry alternative copies of itself, each with its own fields. The computed isContainer
 * flag classifies an entry by its type string alone. As a data class, equality, hashCode and
 * copy() cover every constructor field, nested lists included.
 */
package de.brasatra.hdsky.model

/**
 * personalStateKnown is the only Boolean here that defaults to true, and the two pending targets
 * are nullable, so null stays distinct from an explicit false.
 */
data class EmbyMediaItem(
    val id: String,
    val name: String,
    val type: String,
    val year: Int = 0,
    val overview: String = "",
    val runtimeTicks: Long = 0L,
    val videoType: String = "",
    val container: String = "",
    val sortName: String = "",
    val premiereDate: String = "",
    val dateCreated: String = "",
    val indexNumber: Int = 0,
    val parentIndexNumber: Int = 0,
    val seriesId: String = "",
    val seriesName: String = "",
    val cast: List<EmbyPerson> = emptyList(),
    val imageTag: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val artworkUrls: List<String> = emptyList(),
    val path: String = "",
    val isFavorite: Boolean = false,
    val isPlayed: Boolean = false,
    val hasHdr: Boolean = false,
    val has4k: Boolean = false,
    val videoWidth: Int = 0,
    val videoRange: String = "",
    // Audio-Codecs der Audio-Spuren dieses Items.
    val audioCodecs: List<String> = emptyList(),
    val album: String = "",
    val albumArtist: String = "",
    val artists: List<String> = emptyList(),
    val discNumber: Int = 0,
    val genres: List<String> = emptyList(),
    // Versionen dieses Items, jeweils mit ihren eigenen
    // Kontext-Feldern (album/artist/path etc. der jeweiligen Version).
    val versions: List<EmbyMediaItem> = emptyList(),
    val versionLibraryName: String = "",
    val explicitVersionSelection: Boolean = false,
    val mediaStreams: List<EmbyMediaStreamInfo> = emptyList(),
    val directoryWorkID: String = "",
    val directoryContentVersion: String = "",
    val directoryKind: String = "",
    val directoryReadModelVersion: Int = 0,
    val directoryRevision: String = "",
    val directoryCanonicalWorkID: String = "",
    val directoryClassificationLocked: Boolean = false,
    val directoryDisplayLibraryID: String = "",
    val personalStateKnown: Boolean = true,
    val pendingFavoriteTarget: Boolean? = null,
    val pendingPlayedTarget: Boolean? = null,
    val catalogWorkKey: String = "",
    val catalogSeasonNumbers: List<Int> = emptyList(),
    val catalogLabel: String = "",
    val providerIds: Map<String, String> = emptyMap(),
    val catalogSources: List<EmbyCatalogSource> = emptyList(),
    val directoryPartial: Boolean = false,
    val unknownVideo: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
) {
    // The getter has no backing field and runs on each access, so copy() with a new type changes
    // the result. Matching ignores case: "season" and "SEASON" both count, while any other name,
    // the empty default included, yields false.
    val isContainer: Boolean
        get() = type.equals("Series", true) ||
                type.equals("Season", true) ||
                type.equals("Folder", true) ||
                type.equals("CollectionFolder", true) ||
                type.equals("BoxSet", true) ||
                type.equals("MusicAlbum", true) ||
                type.equals("MusicArtist", true) ||
                type.equals("Genre", true) ||
                type.equals("Playlist", true)
}
