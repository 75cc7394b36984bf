/*
 * Provides a composable lambda with an empty body, so invoking it emits no UI.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

internal val gameTableSurfaceLambda1: @Composable () -> Unit = {}
