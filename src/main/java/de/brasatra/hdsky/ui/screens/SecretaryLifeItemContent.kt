/*
 * Fills a lazy list item with the life-history section: a SecretarySection with a fixed heading
 * whose column body is drawn by SecretaryLifeSectionContent from the same state, life and model.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.ui.SecretaryUiState
import de.brasatra.hdsky.ui.SecretaryViewModel

internal class SecretaryLifeItemContent(
    private val state: SecretaryUiState,
    private val life: SecretaryLife,
    private val model: SecretaryViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        SecretarySection("一路走来") { SecretaryLifeSectionContent(state, life, model).invoke(this) }
    }


}
