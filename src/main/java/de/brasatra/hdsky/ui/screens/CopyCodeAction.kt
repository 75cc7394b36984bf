/*
 * Copies the current code text to the clipboard, then sets copied so labels that read it, as
 * CopyCodeLabel does, switch their hint.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyCodeAction(
    private val clipboard: ClipboardManager,
    private val code: MutableState<String>,
    private val copied: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
      clipboard.setText(AnnotatedString(code.value))
      copied.value = true
    }
}
