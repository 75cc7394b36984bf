/*
 * Retry click handler that increments the shared request counter by one on each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState

import kotlin.jvm.functions.Function0

internal class RetryButtonAction(
    private val request: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        request.intValue++
    }
}
