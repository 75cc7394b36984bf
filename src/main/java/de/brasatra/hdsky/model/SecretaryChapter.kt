/*
 * Holds one chapter's id, title and body as an immutable value.
 */
package de.brasatra.hdsky.model

data class SecretaryChapter(
    val id: String,
    val title: String,
    val body: String
)
