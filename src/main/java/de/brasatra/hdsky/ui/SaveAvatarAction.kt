/*
 * Click callback that starts an avatar save without blocking the caller. Each invocation launches
 * a new SaveAvatarCoroutine in the given scope and passes along the shared editor states.
 */
package de.brasatra.hdsky.ui

import android.graphics.Bitmap

import de.brasatra.hdsky.data.AvatarChoice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveAvatarAction(
    private val scope: CoroutineScope,
    private val controller: UnifiedAvatarController,
    private val preparing: androidx.compose.runtime.MutableState<Boolean>,
    private val source: androidx.compose.runtime.MutableState<Bitmap?>,
    private val zoom: androidx.compose.runtime.MutableState<Float>,
    private val x: androidx.compose.runtime.MutableState<Float>,
    private val y: androidx.compose.runtime.MutableState<Float>,
    private val choice: androidx.compose.runtime.MutableState<AvatarChoice?>,
    private val localError: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The save lives as long as this scope, so cancelling the scope cancels the save, and
        // SaveAvatarCoroutine rethrows that cancellation.
        scope.launch {
            SaveAvatarCoroutine(controller, preparing, source, zoom, x, y, choice, localError).run()
        }
    }
}
