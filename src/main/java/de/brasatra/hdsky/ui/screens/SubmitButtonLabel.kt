/*
 * Renders the signup button text in a row, switching wording while a submission is running.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SubmitButtonLabel(submitting: MutableState<Boolean>) {
    Text(if (submitting.value) "正在报名…" else "确认报名")
}
