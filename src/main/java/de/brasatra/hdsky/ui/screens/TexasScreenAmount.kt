/*
 * Holds a string that persists across recomposition and saved-state restore.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Starts as an empty string.
 */
@Composable
internal fun rememberSavedAmount() = rememberSaveable { mutableStateOf("") }
