/*
 * Switch callback object that writes each toggled value straight into the dialog's shared
 * cache-enabled state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class CacheEnabledSetter(
    private val cacheEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        cacheEnabled.value = value
    }
}
