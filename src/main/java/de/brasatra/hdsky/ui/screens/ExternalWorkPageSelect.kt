/*
 * Records a source pick by setting the chosen server id, plus the server-id/format pair when a
 * format is given; nothing changes while playback is pending.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.external.ServerFormat
import de.brasatra.hdsky.data.external.ServerTitle

private class ExternalWorkPageSelect(
    private val playbackPending: MutableState<Boolean>,
    private val selectedSource: MutableState<Pair<String, ServerFormat>?>,
    private val selected: MutableState<String>
) : (ServerTitle, ServerFormat?) -> Unit {
    override fun invoke(option: ServerTitle, format: ServerFormat?) {
        if (!playbackPending.value) {
            // A null format clears the pair, so only the server stays selected.
            selectedSource.value = format?.let { option.server.id to it }
            selected.value = option.server.id
        }
    }
}
