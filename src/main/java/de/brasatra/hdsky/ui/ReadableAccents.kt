package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Text-grade accent readability across palettes.
 *
 *  The palette's gold/mint can wash out on light panels. For accent
 *  *text*, substitute a darker hue when the panel is light. */
@Composable
public fun readableGold(): Color =
    if (HDSkyPanel.luminance() > 0.5f) Color(0xFF865400) else HDSkyGold

/**
 * Uses the same 0.5 luminance cutoff as readableGold, so both accents switch to their darker hues
 * together.
 */
@Composable
public fun readableMint(): Color =
    if (HDSkyPanel.luminance() > 0.5f) Color(0xFF21664F) else HDSkyMint
