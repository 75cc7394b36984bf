/*
 * Picks the daily check-in button text from the login state and the expected reward. The text is
 * greyed out when there is no identity.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.DailyCheckin
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.formatNumber

@Composable
internal fun RowScope.DailyCheckinButtonLabel(
    hasIdentity: Boolean,
    checkin: DailyCheckin,
) {
    // Order matters. A missing identity wins even when a reward exists. An estimatedAmount of 0 or
    // below falls through to the plain label, so no amount is shown.
    val label = when {
        !hasIdentity -> "请重新登录后签到"
        checkin.estimatedAmount > 0 -> "签到并领取 ${formatNumber(checkin.estimatedAmount)} 银元"
        else -> "立即签到"
    }
    Text(label, color = if (hasIdentity) HDSkyCyan else HDSkyMuted)
}
