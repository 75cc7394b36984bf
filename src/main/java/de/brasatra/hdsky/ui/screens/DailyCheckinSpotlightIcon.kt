/*
 * Shows the daily check-in spotlight icon. It is a calendar while check-in is pending and a check
 * circle once it is complete.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.readableMint

@Composable
internal fun DailyCheckinSpotlightIcon(complete: Boolean) {
    // contentDescription is null, so screen readers skip this decorative icon. The tint comes from
    // readableMint() when complete and HDSkyCyan otherwise, and the 10.dp padding insets the
    // glyph.
    Icon(
        imageVector = if (complete) Icons.Outlined.CheckCircle else Icons.Outlined.CalendarMonth,
        contentDescription = null,
        modifier = Modifier.padding(10.dp),
        tint = if (complete) readableMint() else HDSkyCyan,
    )
}
