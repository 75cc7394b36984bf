/*
 * Names the five game surfaces; the enum carries no behaviour.
 */
package de.brasatra.hdsky.ui.screens

internal enum class GameSurface { DETAIL, TABLE, DICE, SCRATCH, TEXAS }
