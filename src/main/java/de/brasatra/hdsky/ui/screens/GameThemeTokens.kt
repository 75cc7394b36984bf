/*
 * Picks game-screen colors by whether rememberAppDarkMode() is true: a felt background color and a
 * seat color that depends on selection and highlight state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.brasatra.hdsky.ui.rememberAppDarkMode

/**
 * Dedicated color tokens for game screens.
 */
@Composable
fun gameFeltColor(): Color =
    if (rememberAppDarkMode()) Color(0xFF082B39) else Color(0xFFD4ECE5)

@Composable
fun gameSeatColor(selected: Boolean, highlighted: Boolean): Color =
    if (rememberAppDarkMode()) {
        // Selected is checked first, so a seat that is both selected and highlighted gets the
        // selected color in either mode.
        when {
            selected -> Color(0xFF28343A)
            highlighted -> Color(0xFF4A3A21)
            else -> Color(0xFF0D3445)
        }
    } else {
        when {
            selected -> Color(0xFFE2E8E9)
            highlighted -> Color(0xFFF5E9CB)
            else -> Color(0xFFF1FAF5)
        }
    }
