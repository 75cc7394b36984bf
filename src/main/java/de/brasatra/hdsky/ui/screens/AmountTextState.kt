/*
 * Factory yielding a new empty-string Compose mutable state per call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.mutableStateOf

internal val AmountTextState = { mutableStateOf("") }
