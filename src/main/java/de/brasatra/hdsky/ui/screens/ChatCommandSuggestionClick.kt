/*
 * Click handler that passes a suggested command's text to change, adding one trailing space only
 * for /red.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.ChatCommand

private class ChatCommandSuggestionClick(
    private val change: (String) -> Unit,
    private val command: ChatCommand
) : () -> Unit {
    override fun invoke() {
        change(command.command + if (command.command == "/red") " " else "")
    }
}
