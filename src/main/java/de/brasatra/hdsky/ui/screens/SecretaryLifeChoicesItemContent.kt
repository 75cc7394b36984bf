/*
 * Fills a lazy list item with the current-story block: a SecretarySection titled with the life's
 * title, whose column body is drawn by SecretaryLifeChoicesSectionContent from the same life,
 * state, model and wallet refresh callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.ui.SecretaryUiState
import de.brasatra.hdsky.ui.SecretaryViewModel

internal class SecretaryLifeChoicesItemContent(
    private val life: SecretaryLife,
    private val state: SecretaryUiState,
    private val model: SecretaryViewModel,
    private val refreshWallet: () -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        SecretarySection(
            "当前故事 · ${life.title}"
        ) {
            SecretaryLifeChoicesSectionContent(
                life,
                state,
                model,
                refreshWallet
            ).invoke(this)
        }
    }


}
