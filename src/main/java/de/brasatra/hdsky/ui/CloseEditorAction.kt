/*
 * Callback that closes the editor by clearing controller.editor.
 */
package de.brasatra.hdsky.ui

internal class CloseEditorAction(
    private val controller: UnifiedAvatarController,
) : () -> Unit {
    override fun invoke() {
        controller.editor = false
    }
}
