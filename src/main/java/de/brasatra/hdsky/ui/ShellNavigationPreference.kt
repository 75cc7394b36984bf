package de.brasatra.hdsky.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bottom bar or floating menu, and the floating menu's icon style; kept in ShellPreferenceStore. */
@Composable
fun ShellNavigationPreference() {
    val store = ShellPreferenceStore.get(LocalContext.current)
    val preferences by store.state.collectAsState()
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = HDSkyPanel) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("导航方式", color = HDSkyText, fontWeight = FontWeight.Bold)
            Row(
                Modifier.fillMaxWidth().height(38.dp).background(HDSkyPanelSoft, RoundedCornerShape(50)).padding(3.dp),
            ) {
                listOf(NavigationStyle.BOTTOM to "底部导航", NavigationStyle.LIQUID to "悬浮菜单").forEach { (style, label) ->
                    val selected = preferences.navigation == style
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) HDSkyText.copy(alpha = 0.22f) else Color.Transparent)
                            .selectable(selected = selected, role = Role.Tab, onClick = { store.navigation(style) }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = HDSkyText, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                    }
                }
            }
            if (preferences.navigation == NavigationStyle.LIQUID) {
                FloatingIconStylePreference(preferences.iconStyle, store::iconStyle)
            }
        }
    }
}
