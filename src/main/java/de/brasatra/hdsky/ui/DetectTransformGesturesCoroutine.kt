/*
 * Runs transform-gesture detection in a pointer input scope and sends each pan and zoom to a
 * TransformGestureHandler, which writes the shared zoom and offset states.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState

internal class DetectTransformGesturesCoroutine(
    private val controller: UnifiedAvatarController,
    private val preparing: MutableState<Boolean>,
    private val zoom: MutableState<Float>,
    private val x: MutableState<Float>,
    private val y: MutableState<Float>,
) {
    /**
     * Suspends until the pointer input coroutine is cancelled.
     */
    suspend fun run(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        scope.detectTransformGestures(
            panZoomLock = false,
            onGesture = TransformGestureHandler(controller, scope, preparing, zoom, x, y),
        )
    }
}
