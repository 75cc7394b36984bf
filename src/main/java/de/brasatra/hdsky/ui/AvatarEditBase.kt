/*
 * Records which owner and revision an avatar edit began from.
 */
package de.brasatra.hdsky.ui

data class AvatarEditBase(val owner: Long, val revision: Long)
