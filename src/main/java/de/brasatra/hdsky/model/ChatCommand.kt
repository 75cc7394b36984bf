package de.brasatra.hdsky.model

/**
 * Plain pair of a command string and its description.
 */
data class ChatCommand(val command: String, val description: String)
