/*
 * No-argument callback that opens the avatar controller in a newly launched coroutine, and does
 * nothing when no controller was given.
 */
package de.brasatra.hdsky.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PortalAvatarOpener(
    private val avatar: UnifiedAvatarController?,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        avatar?.let { controller ->
            scope.launch {
                controller.open()
            }
        }
    }
}
