/*
 * Draws the label of a table row's action button, choosing its Chinese text and its color from the
 * busy, can-join and already-joined flags.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyMuted

private class DetailTableRowButtonLabel(
    private val busy: Boolean,
    private val canJoin: Boolean,
    private val alreadyJoined: Boolean,
) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(
            text = when {
                // The busy text shows only while joining is possible; a busy row that cannot be
                // joined falls through to the later cases.
                busy && canJoin -> "报名中…"
                alreadyJoined -> "进入牌局"
                canJoin -> "报名"
                else -> "报名关闭"
            },
            color = if (busy || (!canJoin && !alreadyJoined)) HDSkyMuted else HDSkyBackground,
        )
    }
}
