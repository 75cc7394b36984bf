/*
 * Holds a boolean that persists across recomposition and saved-state restore.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Starts false.
 */
@Composable
internal fun rememberSavedAsTable() = rememberSaveable { mutableStateOf(false) }
