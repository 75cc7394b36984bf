/*
 * Builds a card key as "serverId/formatId", falling back to the format label when the id is blank,
 * e.g. "s1/1080p".
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.data.external.ServerTitle

private class ServerVersionCardFormatId(
    private val option: ServerTitle
) : (ServerFormat) -> String {
    override fun invoke(format: ServerFormat): String {
        return "${option.server.id}/${format.id.ifBlank { format.label }}"
    }
}
