/*
 * A person of an item; role and imageUrl default to empty strings.
 */
package de.brasatra.hdsky.model

data class EmbyPerson(
    val id: String,
    val name: String,
    val role: String = "",
    val imageUrl: String = "",
)
