/*
 * Loads game data for the lobby and the leaderboard through two controllers. Each exposes a
 * StateFlow and runs at most one load at a time in the given scope. A refresh while a load is
 * active is ignored, and reset cancels it and restores the default state. The lobby fetches the
 * three table games one after another and keeps whatever succeeded, while the leaderboard replaces
 * its state on success and keeps the previous snapshot on failure. mergeLuckySnapshot carries the
 * last spin result across polls.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.LuckySnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads one snapshot per table game for the lobby cards. */
class GameLobbyController(private val api: PortalApi, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(GameLobbyUiState())
    val state: StateFlow<GameLobbyUiState> = _state.asStateFlow()
    private var job: Job? = null

    fun refresh() {
        // A refresh during an active load returns without starting another.
        if (job?.isActive == true) return
        job = scope.launch {
            _state.update { it.copy(loading = true) }
            val games = mutableMapOf<GameKind, GameSnapshot>()
            var error: String? = null
            // Games are fetched in sequence. error keeps only the last failure's message, so with
            // several failures only the last one shows.
            for (kind in LOBBY_TABLE_GAMES) {
                // One failing game keeps the others; the lobby then reads "部分可用".
                runCatching { api.game(kind) }
                    .onSuccess { games[kind] = it }
                    .onFailure {
                        // runCatching also catches cancellation, so it is rethrown here so that
                        // reset can stop the loop.
                        if (it is CancellationException) throw it
                        error = it.message ?: "同步失败"
                    }
            }
            // State is replaced whole: loading ends even when every game failed, and games is then
            // empty.
            _state.value = GameLobbyUiState(loading = false, games = games, error = error)
        }
    }

    fun reset() {
        job?.cancel()
        _state.value = GameLobbyUiState()
    }

    private companion object {
        /**
         * The fetch order of the lobby.
         */
        val LOBBY_TABLE_GAMES = listOf(GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF)
    }
}

/** Loads the today / total boards. */
class GameLeaderboardController(private val api: PortalApi, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(GameLeaderboardUiState())
    val state: StateFlow<GameLeaderboardUiState> = _state.asStateFlow()
    private var job: Job? = null

    fun refresh() {
        if (job?.isActive == true) return
        job = scope.launch {
            _state.update { it.copy(loading = true) }
            // Success replaces the whole state and clears any old error; failure only updates, so
            // the previous snapshot stays visible.
            runCatching { api.leaderboards() }
                .onSuccess { snapshot -> _state.value = GameLeaderboardUiState(loading = false, snapshot = snapshot) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _state.update { it.copy(loading = false, error = error.message ?: "排行榜同步失败") }
                }
        }
    }

    fun reset() {
        job?.cancel()
        // Without the cancel above, a load still running could overwrite this reset state when it
        // finished.
        _state.value = GameLeaderboardUiState()
    }
}

/** A plain poll carries no spin result, so the last animated result is kept. */
fun mergeLuckySnapshot(previous: LuckySnapshot?, incoming: LuckySnapshot): LuckySnapshot =
    if (incoming.lastResult == null && previous?.lastResult != null) incoming.copy(lastResult = previous.lastResult) else incoming
