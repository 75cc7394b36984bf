/*
 * Text-change callback that writes each new string into the shared query state unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState


internal class QueryChangedHandler(
    private val query: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        query.value = it
    }
}
