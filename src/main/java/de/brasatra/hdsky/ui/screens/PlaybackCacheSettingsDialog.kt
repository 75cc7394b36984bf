/*
 * Modal dialog for editing the playback-cache part of EmbyPlayerPreferences. Three local
 * MutableState holders, seeded from the incoming preferences, are shared with small callback
 * objects. The Switch, the mode buttons and the Slider each write one holder, and the composable
 * reads the holders back to redraw. Nothing leaves the dialog until Save, whose action copies the
 * holders into a new preferences object, calls onSave and then onDismiss.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import de.brasatra.hdsky.media.normalizePlaybackCacheSizeMb
import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel

@Composable
fun PlaybackCacheSettingsDialog(
    preferences: EmbyPlayerPreferences,
    onSave: (EmbyPlayerPreferences) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each holder is keyed on its source field, so if the caller passes preferences with a
    // different value for that field, the in-progress edit is dropped and reseeded.
    val selectionMode = remember(preferences.selectionMode) { mutableStateOf(preferences.selectionMode) }
    val cacheEnabled = remember(preferences.playbackCacheEnabled) { mutableStateOf(preferences.playbackCacheEnabled) }
    val cacheSizeMb = remember(preferences.playbackCacheSizeMb) {
        // The size is normalized on load too, so the label and slider start from the same kind of
        // value the slider callback writes.
        mutableStateOf(normalizePlaybackCacheSizeMb(preferences.playbackCacheSizeMb))
    }

    // Tapping outside or pressing back calls onDismiss without saving, the same as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(text = "Playback cache")
                Row {
                    Text(text = "Enabled")
                    Switch(
                        checked = cacheEnabled.value,
                        onCheckedChange = CacheEnabledSetter(cacheEnabled),
                    )
                }
                Row {
                    // The keys are the strings stored in selectionMode, and the labels are only
                    // display text.
                    listOf("auto" to "Auto", "manual" to "Manual").forEach { (key, label) ->
                        TextButton(onClick = SelectionModeSetter(key, selectionMode)) {
                            OptionText(
                                key = key,
                                label = label,
                                selectionMode = selectionMode.value,
                            )
                        }
                    }
                }
                Text(text = "${cacheSizeMb.value} MB")
                // Each drag step passes the float to CacheSizeSetter, which truncates it before
                // normalizing, so 1023.7 becomes 1023.
                Slider(
                    value = cacheSizeMb.value.toFloat(),
                    onValueChange = CacheSizeSetter(cacheSizeMb),
                    valueRange = 256f..4096f,
                )
                Row {
                    // Cancel discards the edits because the holders live only in this composition.
                    TextButton(onClick = onDismiss) {
                        Text(text = "Cancel")
                    }
                    TextButton(
                        onClick = SaveSettingsAction(
                            onSave = onSave,
                            preferences = preferences,
                            onDismiss = onDismiss,
                            selectionMode = selectionMode,
                            cacheEnabled = cacheEnabled,
                            cacheSizeMb = cacheSizeMb,
                        ),
                    ) {
                        Text(text = "Save")
                    }
                }
            }
        }
    }
}

// Marks the currently selected option with a check mark.
@Composable
private fun RowScope.OptionText(
    key: String,
    label: String,
    selectionMode: String,
) {
    // A stored mode other than these two keys leaves both options unmarked.
    Text(
        text = if (selectionMode == key) "✓ $label" else label,
    )
}
