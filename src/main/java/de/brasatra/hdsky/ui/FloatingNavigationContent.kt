/*
 * Draws the floating navigation menu as a fixed-size, vertically scrollable column with one row
 * per main tab. The instance captures layout inputs such as placement size, colors, label width
 * and the selected tab. It is invoked inside an animated-visibility scope but never uses that
 * scope. Placement pixels are converted to dp with the captured density. While composed, the
 * column writes its root-relative bounds into FloatingMenuState. Each row highlights the selected
 * tab and reports clicks through onSelect.
 */
package de.brasatra.hdsky.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.AppTab

internal class FloatingNavigationContent(
    private val density: Density,
    private val state: FloatingMenuState,
    private val dark: Boolean,
    private val iconStyle: FloatingIconStyle,
    private val placement: MenuPlacement,
    private val selected: AppTab,
    private val foreground: Color,
    private val onSelect: (AppTab) -> Unit,
    private val labelWidth: Dp,
    private val labelStyle: TextStyle
) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        // The width and height come before onGloballyPositioned, so the recorded bounds match the
        // placement box. The padding comes after verticalScroll, so it applies inside the
        // scrolling content.
        Column(
            Modifier
                .width(with(density) { placement.width.toDp() })
                .height(with(density) { placement.height.toDp() })
                .onGloballyPositioned {
                    // The bounds are rewritten on every global positioning pass, so they follow
                    // moves and resizes of the menu.
                    state.menuBounds =
                        it.boundsInRoot()
                }
                .liquidGlass(
                    dark = dark,
                    radius = 24.dp,
                    tint = Color(iconStyle.baseColor)
                )
                .verticalScroll(rememberScrollState())
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The selected row is marked twice, with a faint foreground-tinted background and a
            // bold label; other rows get a transparent background and medium weight.
            MAIN_TABS.forEach { tab ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(
                            if (selected == tab)
                                foreground.copy(alpha = 0.13f)
                            else
                                Color.Transparent,
                            RoundedCornerShape(18.dp)
                        )
                        .clickable(
                            enabled = state.expanded,
                            role = Role.Tab
                        ) {
                            // This runs only while state.expanded is true, because clickable is
                            // disabled otherwise; a collapsed menu ignores taps on its rows.
                            onSelect(tab)
                        }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The icon has a null content description, so the label text beside it names
                    // the tab for accessibility.
                    Icon(
                        tabIcon(tab),
                        null,
                        Modifier.size(20.dp),
                        tint = foreground
                    )
                    // A fixed label width with maxLines 1 keeps all rows aligned; longer labels
                    // are cut off instead of wrapped.
                    Text(
                        tabLabel(tab),
                        Modifier.width(labelWidth),
                        color = foreground,
                        fontSize = 13.sp,
                        fontWeight = if (selected == tab) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        style = labelStyle
                    )
                }
            }
        }
    }
}
