/*
 * Adds a card that lists the horse's recent race results as muted text lines under a section
 * title.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.SectionTitle

internal fun LazyListScope.horseRaceHistoryItem(horse: HorseSnapshot) {
    item {
        SectionCard {
            SectionTitle("养马赛历史结算", "最近 5 场")
            // take(5) caps the list at five entries, fewer entries show fewer lines, and an empty
            // list leaves only the title.
            horse.recent.take(5).forEach { Text(it.text, color = HDSkyMuted) }
        }
    }
}
