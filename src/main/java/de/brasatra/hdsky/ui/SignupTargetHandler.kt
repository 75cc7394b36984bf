/*
 * Signup callback that acts only when the target is open at the time the injected clock returns.
 * It then stores the target, clears game focus and switches to the games tab.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatGameSignup

internal class SignupTargetHandler(
    private val signupClock: () -> Long,
    private val onGameFocusedChange: (Boolean) -> Unit,
    private val viewModel: PortalViewModel,
    private val signupTarget: MutableState<ChatGameSignup?>
) : (ChatGameSignup) -> Unit {
    override fun invoke(target: ChatGameSignup) {
        // The clock is read once per call, and a target that is not open at that moment changes
        // nothing.
        if (target.isOpenAt(signupClock())) {
            signupTarget.value = target
            onGameFocusedChange(false)
            viewModel.selectTab(AppTab.GAMES)
        }
    }
}
