/*
 * A picker catalog entry built by parseChatMediaCatalog, whose text uses the chat marker form.
 */
package de.brasatra.hdsky.model

data class ChatMediaItem(
    val id: String,
    val type: String,
    val text: String,
    val source: String,
    val attribution: String,
)
