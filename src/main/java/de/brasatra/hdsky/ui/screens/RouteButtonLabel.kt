/*
 * Implements the composable row-content function type, so the label can be handed directly to a
 * button's RowScope content slot.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyRoute

/**
 * 表单按钮文字按当前“是否在编辑某条路由”切换（[editor] 是 Compose 状态，点编辑后会变）。读
 * [editor] 自然形成读依赖、触发重组。
 */
class RouteButtonLabel(
    private val editor: MutableState<EmbyRoute?>,
) : @Composable (RowScope) -> Unit {
    /**
     * The scope argument is unused; only whether the editor holds a route picks the text.
     */
    @Composable
    override fun invoke(scope: RowScope) =
        Text(if (editor.value == null) "添加" else "保存")
}
