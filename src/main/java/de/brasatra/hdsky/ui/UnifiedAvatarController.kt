package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.model.Account
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun rememberUnifiedAvatar(account: Account?, enabled: Boolean): UnifiedAvatarController? {
    val context = LocalContext.current
    // A disabled state or an id of zero or below gives no controller.
    val owner = account?.accountId?.takeIf { enabled && it > 0L }
    val controller = remember(owner) { owner?.let { UnifiedAvatarController(context, it) } }
    val active by PortalForegroundStore.active.collectAsState()
    // The effect restarts, and refreshes at once, whenever the controller, foreground state or
    // account changes.
    LaunchedEffect(controller, active, account) {
        if (controller == null || !active) return@LaunchedEffect
        // Poll every 30 seconds while in the foreground; failed refreshes are ignored.
        while (isActive) {
            try {
                controller.refresh()
            } catch (error: Throwable) {
                // Cancellation is rethrown so the loop stops when the app leaves the foreground or
                // a key changes.
                if (error is CancellationException) throw error
            }
            delay(30_000)
        }
    }
    return controller
}
