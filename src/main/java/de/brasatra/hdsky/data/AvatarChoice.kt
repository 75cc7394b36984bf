/*
 * Holds one selectable avatar as an identifier paired with its image URL.
 */
package de.brasatra.hdsky.data

data class AvatarChoice(val id: String, val url: String)
