/*
 * Copies the query into submitted with leading and trailing whitespace trimmed, so "  cats "
 * submits "cats".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchSubmitAction(
    private val query: MutableState<String>,
    private val submitted: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        submitted.value = query.value.trim()
    }
}
