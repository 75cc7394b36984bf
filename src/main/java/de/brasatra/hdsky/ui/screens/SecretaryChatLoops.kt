/*
 * Launches monitor(uid) and tick() as two sibling coroutines in the caller's scope, so both are
 * cancelled with that scope.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.SecretaryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SecretaryChatLoops(
    private val model: SecretaryViewModel,
    private val uid: Long,
) {

    fun launchAll(scope: CoroutineScope) {
        scope.launch { model.monitor(uid) }
        scope.launch { model.tick() }
    }
}
