/*
 * Holds four Dp sizes as a data class with value equality and copy.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.unit.Dp

data class ChatActivityPanelSpace(
    val lifeHeight: Dp,
    val lotteryTop: Dp,
    val lotteryHeight: Dp,
    val dropLimit: Dp
)
