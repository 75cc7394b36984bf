/*
 * Groups one archive's identifiers, total count, summary, and ordered phases and chapters as
 * immutable values.
 */
package de.brasatra.hdsky.model

data class SecretaryArchive(
    val lifeId: String,
    val revision: String,
    val totalCount: Int,
    val summary: String,
    val phases: List<SecretaryPhase>,
    val chapters: List<SecretaryChapter>
)

/**
 * A titled text block that, unlike a chapter, has no id.
 */
data class SecretaryPhase(
    val title: String,
    val body: String,
)
