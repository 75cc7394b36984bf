/*
 * Builds the retry button label from the current error message followed by " · 重试" (retry);
 * reading the state here recomposes the label when the error changes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RetryButtonContent(
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(
            text = error.value + " · 重试",
        )
    }
}
