package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ToolbarRoutesAction(
	private val onManageServerRoutes: (() -> Unit)?,
	private val routesDialogVisible: MutableState<Boolean>,
) : () -> Unit {
	/**
	 * A supplied handler returns Unit, which is non-null, so the dialog is not also opened.
	 */
	override fun invoke() {
		// Falls back to the built-in routes dialog when no handler is supplied.
		onManageServerRoutes?.invoke() ?: run { routesDialogVisible.value = true }
	}
}
