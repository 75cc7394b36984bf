/*
 * No-argument action that passes the Telegram challenge's deep link from a state captured at
 * construction to a callback.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.PortalUiState

internal class OpenTelegramAction(
    private val state: PortalUiState,
    private val onOpenTelegram: (String) -> Unit,
) : () -> Unit {
    /**
     * Does nothing if the challenge or its deep link is null, so the callback never receives null.
     */
    override operator fun invoke() {
        val challenge=state.telegramChallenge
        if (challenge != null) {
            val deepLink=challenge.deepLink
            if (deepLink != null) {
                onOpenTelegram(deepLink)
            }
        }
    }
}
