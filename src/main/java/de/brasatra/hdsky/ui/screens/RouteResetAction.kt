/*
 * Clears all three shared form states, returning the form to add mode with empty fields, the same
 * reset RouteSaveAction performs after a successful save.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyRoute

/**
 * “取消”动作：退出编辑并清空表单。
 */
class RouteResetAction(
    private val editor: MutableState<EmbyRoute?>,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editor.value = null
        name.value = ""
        url.value = ""
    }
}
