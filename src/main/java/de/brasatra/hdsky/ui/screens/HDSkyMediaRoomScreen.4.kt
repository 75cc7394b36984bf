package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard

// Section card: a header row with icon, title, subtitle and action button, followed by the content.
@Composable
private fun MediaRoomLibrarySection(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    actionLabel: String,
    onOpen: () -> Unit,
    content: @Composable () -> Unit,
) {
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the text column all width left over after the icon and button, so
            // the button stays at the trailing edge and a long title or subtitle narrows rather
            // than pushing it off the card.
            Column(Modifier.weight(1f)) {
                Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
            }
            // The button only calls onOpen, so what opening does is up to the caller.
            TextButton(onClick = onOpen) {
                Text(actionLabel)
            }
        }
        content()
    }
}
