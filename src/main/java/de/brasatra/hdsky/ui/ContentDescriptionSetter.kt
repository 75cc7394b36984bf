/*
 * Semantics block that builds the spoken description of the floating menu from today's shared-drop
 * count and the menu's expanded state.
 */
package de.brasatra.hdsky.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import de.brasatra.hdsky.model.TodayInfo

private class ContentDescriptionSetter(
    private val todayInfo: TodayInfo,
    private val state: FloatingMenuState
) : Function1<SemanticsPropertyReceiver, Unit> {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val prefix = "聊天与游戏共享掉落"
        val remaining = todayInfo.sharedDropsRemaining
        // A null count yields the unknown-quota wording; otherwise the number is inserted, so 3
        // reads as 3 remaining.
        val dropsText =
            if (remaining == null) "${prefix}额度未知"
            else "$prefix，剩余 ${remaining} 次"
        // The verb names the opposite of the current state: collapse when expanded, expand
        // otherwise.
        val stateStr = if (state.expanded) "收起" else "展开"
        semantics.contentDescription =
            "${stateStr}导航菜单，$dropsText，可拖动移动位置"
    }
}
