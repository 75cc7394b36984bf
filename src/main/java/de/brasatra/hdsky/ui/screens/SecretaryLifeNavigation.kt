/*
 * Draws a rounded tab strip with one equal-width tab per SecretaryLifePage, in enum declaration
 * order. The caller owns the selection: it passes the current page in and receives the tapped page
 * through onSelect, so the strip only reflects state and never stores it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun SecretaryLifeNavigation(selected: SecretaryLifePage, onSelect: (SecretaryLifePage) -> Unit) {
    Surface(shape = RoundedCornerShape(24.dp), color = HDSkyPanelSoft) {
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup().padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Iterating entries gives one tab per enum constant, so adding a constant adds a tab;
            // with four pages, weight(1f) gives each a quarter of the row.
            SecretaryLifePage.entries.forEach { page ->
                val isSelected = selected == page
                // The selected tab is tinted cyan at 25% alpha, while unselected tabs reuse the
                // panel colour and blend into the strip.
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(22.dp),
                    color = if (isSelected) HDSkyCyan.copy(alpha = .25f) else HDSkyPanelSoft,
                ) {
                    // selectable with Role.Tab inside the row's selectableGroup lets accessibility
                    // services announce the tabs as one group; tapping the selected tab still
                    // calls onSelect, and the 48dp minimum height keeps the touch target usable.
                    Box(
                        modifier = Modifier.selectable(
                            selected = isSelected,
                            role = Role.Tab,
                            onClick = { onSelect(page) },
                        ).heightIn(min = 48.dp).padding(horizontal = 2.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = page.label,
                            color = if (isSelected) HDSkyText else HDSkyMuted,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
