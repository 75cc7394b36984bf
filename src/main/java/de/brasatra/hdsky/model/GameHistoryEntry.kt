/*
 * History record; details default to empty and participated to false.
 */
package de.brasatra.hdsky.model

data class GameHistoryEntry(
    val id: String,
    val title: String,
    val summary: String,
    val details: List<String> = emptyList(),
    val participated: Boolean = false,
)
