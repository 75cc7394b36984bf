/*
 * Holds the immutable screen state for the Texas view. A null snapshot or leaders means nothing is
 * loaded yet, and empty strings mean there is no error or message. Emote actions track their busy
 * flag, message and pending operation separately from the main actions.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TexasOperation
import de.brasatra.hdsky.data.TexasSnapshot

import org.json.JSONObject

data class TexasUiState(
    val snapshot: TexasSnapshot? = null,
    val leaders: JSONObject? = null,
    val error: String = "",
    val leaderError: String = "",
    val busy: Boolean = false,
    val emoteBusy: Boolean = false,
    val message: String = "",
    val emoteMessage: String = "",
    val pending: TexasOperation? = null,
    val pendingEmote: TexasOperation? = null,
    val now: Long = 0
)
