package de.brasatra.hdsky.model

/**
 * Plain pair of a command string and its description.
 */
data class ChatCommand(val command: String, val description: String) {
    /** Commands that need arguments get a trailing space when picked; only "/red" takes any here. */
    val hasArguments: Boolean get() = command.trim().equals("/red", ignoreCase = true)
}
