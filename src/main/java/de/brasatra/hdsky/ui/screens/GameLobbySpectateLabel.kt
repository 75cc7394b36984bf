/*
 * Keeps a RowScope composable lambda that renders one bold 11 sp text and no icon.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * No color is set, so the text takes the content color of the slot that runs it.
 */
internal val gameLobbySpectateLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        text = "观战",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
