/*
 * Holds a long value that persists across recomposition and saved-state restore.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Starts at zero.
 */
@Composable
internal fun rememberSavedObservedAtMs() = rememberSaveable { mutableLongStateOf(0L) }
