/*
 * Renders the adoption form shown before any horse exists: a title, a hint, a single-line name
 * field, and a button that sends HORSE_CREATE with the typed name.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.SectionTitle

@Composable
internal fun HorseIntroContent(
    name: MutableState<String>,
    state: PortalUiState,
    onAction: (String, String) -> Unit,
) {
    SectionTitle("认养你的第一匹马", "建立你的专属马厩")
    Text("养马可以参加玩家赛和每日官方赛。", color = HDSkyMuted)
    // The field writes straight into the caller's MutableState, so the typed name survives
    // recomposition and the button reads it back from there.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("马匹名称") },
        singleLine = true,
    )
    // Blank or whitespace-only names are dropped silently, and the button is disabled while
    // state.busy is true, which blocks a second create request.
    Button(
        onClick = {
            if (name.value.isNotBlank()) onAction(WebActions.HORSE_CREATE, name.value)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy,
        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
    ) { Text("认养这匹马") }
}
