/*
 * Creates a new MutableState on every call, each starting at the string "外观".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ProfileCategoryInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("外观")
}
