/*
 * Clears chat timeline, lobby and game state when the account switches from a positive id to a
 * different one.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.Account

fun resetChangedChatIdentity(
    previous: Account?,
    next: Account,
    resetLobby: () -> Unit,
    resetGame: () -> Unit,
) {
    // A null previous account or an id of zero or less counts as a first sign-in, so nothing is
    // cleared.
    if (previous != null && previous.accountId > 0 && previous.accountId != next.accountId) {
        ChatTimelineStore.clear()
        resetLobby()
        resetGame()
    }
}
