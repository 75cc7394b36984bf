/*
 * Renders one option label for a row, prefixed with a check mark and followed by a suffix when the
 * life's recorded vote equals the option id, otherwise prefixed with a hollow circle.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.SecretaryChoice
import de.brasatra.hdsky.model.SecretaryLife

private class ChoiceLabel(
    private val life: SecretaryLife,
    private val option: SecretaryChoice
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            "${if (life.myVote == option.id) "✓ " else "○ "}${option.label}${if (life.myVote == option.id) " · 我的选择" else ""}"
        )
    }


}
