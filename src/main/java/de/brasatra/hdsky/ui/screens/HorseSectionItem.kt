/*
 * Lazy list item that shows a horse snapshot's section content wrapped inside a SectionCard.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.SectionCard

@Composable
fun LazyItemScope.HorseSectionItem(horse: HorseSnapshot) {
    SectionCard {
        HorseSectionContent(horse)
    }
}
