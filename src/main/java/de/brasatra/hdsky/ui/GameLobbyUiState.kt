/*
 * Immutable state holding a loading flag, error text and one snapshot per game kind.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot

data class GameLobbyUiState(
    val loading: Boolean = false,
    val games: Map<GameKind, GameSnapshot> = emptyMap(),
    val error: String? = null,
)
