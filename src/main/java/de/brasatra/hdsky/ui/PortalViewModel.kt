/*
 * Holds the app's whole UI state in one StateFlow and drives login, wallet, transfer, game and
 * chat requests against PortalApi, writing each result back into that state. User actions go
 * through launchAction, which marks the state busy, runs the request and sends any failure to
 * handleError. Game requests and the game polls that share the game snapshot run one at a time
 * under gameRequestMutex. Game refreshes and Telegram login polling each run in their own Job,
 * which is cancelled before a replacement is started. The chat, lobby, leaderboard, scratch-drop
 * and mini-app helpers share the same coroutine scope, and several of them are handed the same
 * mutable state flow.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.GameTurnService
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.PortalTvLogin
import de.brasatra.hdsky.data.setGameAutoStart
import de.brasatra.hdsky.data.shouldResetPortalSession
import de.brasatra.hdsky.data.walletLedger
import de.brasatra.hdsky.diagnostics.ClientDiagnostics
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.AuthStep
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.LuckySnapshot
import de.brasatra.hdsky.model.NotificationRoute
import de.brasatra.hdsky.model.PortalProfile
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.TelegramChallenge
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.model.WalletLedgerPage
import de.brasatra.hdsky.model.withProfile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

class PortalViewModel(application: Application) : AndroidViewModel(application) {
    init {
        // Initializers and init blocks run in declaration order, so the store is ready before
        // chatOpen reads it and before the second init block enables gameChat from its value.
        ChatVisibilityStore.initialize(application.applicationContext)
    }

    /**
     * This single PortalApi instance is passed to every helper controller and to tvLogin, so they
     * all use the same client.
     */
    private val api = PortalApi(application.applicationContext)

    /**
     * Only this class and the helpers that are handed _state write to it; the UI reads the
     * read-only view below.
     */
    private val _state = MutableStateFlow(PortalUiState())
    val state: StateFlow<PortalUiState> = _state.asStateFlow()

    /**
     * The lambda reads the current state each time it is invoked, so it yields the account id only
     * while authenticated and null otherwise, even after a logout.
     */
    internal val tvLogin = PortalTvLogin(api) { _state.value.takeIf { it.authenticated }?.account?.accountId }
    /**
     * Runs the Telegram status poll; a new login attempt cancels it before starting its own.
     */
    private var telegramJob: Job? = null
    /**
     * Repeating game refresh started by startGamePolling; it is cancelled when the user leaves the
     * games tab, picks horse racing, logs out or loses the session.
     */
    private var gamePollJob: Job? = null
    /**
     * One-shot loads from loadGame and loadHorse share this slot, so starting either cancels a
     * pending load of the other.
     */
    private var refreshJob: Job? = null
    /**
     * Game actions, lucky spins, auto-signup and auto-start settings, emotes and every
     * loadGameOnce poll take this lock, so a poll never runs at the same time as an action on the
     * game snapshot.
     */
    private val gameRequestMutex = Mutex()
    /**
     * Set with compareAndSet before a spin is launched and reset in a finally block, on logout and
     * on shutdown.
     */
    private val luckySpinInFlight = AtomicBoolean(false)
    /**
     * Each slot holds one pending callback. It is invoked with true after a successful request and
     * with false from handleError, and it is cleared either way; a second request overwrites a
     * callback that has not fired yet.
     */
    private var gameActionCompletion: ((Boolean) -> Unit)? = null
    private var gameAutoSignupCompletion: ((Boolean) -> Unit)? = null
    private var gameAutoStartCompletion: ((Boolean) -> Unit)? = null
    /**
     * The handler is selectMiniGame, so a restored game kind is selected without switching to the
     * games tab.
     */
    private val miniAppRestore = MiniAppRestoreController(
        application = application,
        api = api,
        scope = viewModelScope,
        state = _state,
        handler = ::selectMiniGame,
    )
    val chatOpen: StateFlow<Boolean> = ChatVisibilityStore.open
    val chatCollapsed: StateFlow<Boolean> = ChatVisibilityStore.collapsed

    /**
     * Wallet refresh and random-drop display are passed in as callbacks, so chat events can update
     * the wallet and queue scratch drops here.
     */
    internal val gameChat = GameChatController(api, viewModelScope, { refreshWallet() }, ::showRandomDrop)
    val gameLobby = GameLobbyController(api, viewModelScope)
    val gameLeaderboards = GameLeaderboardController(api, viewModelScope)
    internal val scratchFeatures = PortalScratchFeatures(api, viewModelScope, _state, ::refreshWallet, ::handleError)

    private val portalChat = PortalChatController(
        api = api,
        scope = viewModelScope,
        state = _state,
        onRefreshWallet = { refreshWallet() },
        onShowMessage = { showMessage(it) },
        onError = { handleError(it) },
        onRandomDrop = { showRandomDrop(it) },
    ).also {
        // Attached as a side effect of building portalChat, so this runs during construction,
        // after the controllers declared above exist.
        LotteryStore.attach(application, _state, viewModelScope, ::refreshWallet)
    }

    /**
     * This block runs after every property above, so gameChat and portalChat exist. Collecting a
     * StateFlow first replays its current value, so the first collected value is the same one just
     * applied.
     */
    init {
        gameChat.setEnabled(ChatVisibilityStore.open.value)
        viewModelScope.launch {
            ChatVisibilityStore.open.collect { open -> gameChat.setEnabled(open) }
        }
        // Launched last, so the restored session finds all controllers already built.
        restoreSession()
    }

    fun setUid(value: String) {
        // Keeps digits only: input "12a3" becomes "123". Any shown error is cleared while the user
        // edits.
        _state.update { it.copy(uidInput = value.filter(Char::isDigit), error = null) }
    }

    fun setCode(value: String) {
        // Digits only, capped at six characters: "1234567" becomes "123456".
        _state.update { it.copy(codeInput = value.filter(Char::isDigit).take(6), error = null) }
    }

    /**
     * A blank UID is rejected locally through showError, without a network call or an error
     * record.
     */
    fun submitUid() {
        val uid = _state.value.uidInput
        if (uid.isBlank()) {
            showError("请输入 HDSky UID")
            return
        }
        launchAction {
            val challenge = api.authStart(uid)
            // busy must be reset here because launchAction set it to true and only a failure
            // resets it on its own.
            _state.update {
                it.copy(
                    authStep = AuthStep.CODE,
                    loginHint = "验证码已发送给 ${challenge.displayName}，请查看 HDSky 站内信。",
                    busy = false,
                    message = "验证码已发送",
                )
            }
        }
    }

    fun submitCode() {
        val current = _state.value
        // setCode already caps the input at six digits, so this check rejects codes that are too
        // short.
        if (current.codeInput.length != 6) {
            showError("请输入 6 位验证码")
            return
        }
        launchAction {
            // Uses the UID and code captured before launch, so edits made during the request do
            // not change what is verified.
            val profile = api.authVerify(current.uidInput, current.codeInput)
            completeLogin(profile, "登录成功")
        }
    }

    fun changeUid() {
        // Returns to UID entry and drops the typed code and hint, so a new UID goes through a
        // fresh challenge.
        _state.update { it.copy(authStep = AuthStep.UID, codeInput = "", loginHint = "", error = null) }
    }

    fun startTelegramLogin() {
        // The old poll is cancelled at once, but the new poll starts only after telegramStart
        // succeeds. If that call fails, no poll runs.
        telegramJob?.cancel()
        launchAction {
            val challenge = api.telegramStart()
            _state.update {
                it.copy(
                    telegramChallenge = challenge,
                    busy = false,
                    message = "请在 Telegram 中确认网页登录",
                )
            }
            // Launched in viewModelScope rather than inside the action coroutine, so the poll is
            // kept in telegramJob and can be cancelled on its own.
            telegramJob = viewModelScope.launch {
                pollTelegram(challenge)
            }
        }
    }

    fun selectTab(tab: AppTab) {
        _state.update { it.copy(selectedTab = tab, error = null) }
        // On the games tab horse racing is loaded once, while the other games poll every
        // GAME_REFRESH_INTERVAL_MS. The chat tab starts chat polling, and every other tab stops
        // the game poll.
        when (tab) {
            AppTab.GAMES -> {
                portalChat.stopPollingIfNotMini()
                if (_state.value.selectedGame == GameKind.HORSE) loadHorse() else startGamePolling()
            }
            AppTab.CHAT -> portalChat.startPolling()
            else -> {
                gamePollJob?.cancel()
                gamePollJob = null
                portalChat.stopPollingIfNotMini()
            }
        }
    }

    fun setChatDraft(value: String) = portalChat.setDraft(value)
    fun setChatReplyTarget(message: ChatMessage) = portalChat.setReplyTarget(message)
    fun clearChatReplyTarget() = portalChat.clearReplyTarget()

    fun openChatFromNotification() {
        selectTab(AppTab.CHAT)
    }

    fun refreshChat() = portalChat.refresh()

    fun sendChat() = portalChat.send()

    fun setMiniChatPolling(enabled: Boolean) = portalChat.setMiniPolling(enabled)

    /**
     * Sets gameChat directly as well; the collector in init applies the same value again once the
     * store emits it.
     */
    fun setChatOpen(value: Boolean) {
        ChatVisibilityStore.setOpen(value)
        gameChat.setEnabled(value)
    }

    fun setChatCollapsed(value: Boolean) {
        ChatVisibilityStore.setCollapsed(value)
    }

    fun selectGame(kind: GameKind) {
        selectGame(kind, openMainTab = true)
    }

    fun selectMiniGame(kind: GameKind) {
        selectGame(kind, openMainTab = false)
    }

    fun prepareMiniApp(kind: GameKind, onResolved: (GameKind) -> Unit = {}) {
        miniAppRestore.prepare(kind, onResolved)
    }

    /**
     * Reselecting the same kind keeps its snapshot and round. Switching kind clears the snapshot
     * and sets the round to 0, so the previous game's table is not shown under the new kind.
     */
    private fun selectGame(kind: GameKind, openMainTab: Boolean) {
        _state.update {
            val preserveSelectedRound = it.selectedGame == kind
            it.copy(
                selectedGame = kind,
                game = if (preserveSelectedRound) it.game else null,
                selectedRoundId = if (preserveSelectedRound) it.selectedRoundId else 0L,
                selectedTab = if (openMainTab) AppTab.GAMES else it.selectedTab,
                error = null,
            )
        }
        portalChat.stopPollingIfNotMini()
        // Horse racing has no poll loop: loadGameOnce skips it, so it is loaded once instead.
        if (kind == GameKind.HORSE) {
            gamePollJob?.cancel()
            gamePollJob = null
            loadHorse()
        } else {
            startGamePolling()
        }
    }

    fun selectRound(kind: GameKind, roundId: Long, fromNotification: Boolean = false) {
        // Non-positive round ids are ignored and nothing changes.
        if (roundId <= 0L) return
        // Only the three table games use the given id. For any other kind the current selection is
        // kept: selecting round 42 while 7 is selected leaves 7.
        val targetRoundId = if (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF) {
            roundId
        } else {
            _state.value.selectedRoundId
        }
        _state.update {
            it.copy(
                selectedTab = AppTab.GAMES,
                selectedGame = kind,
                selectedRoundId = targetRoundId,
                error = null,
                notificationRoute = if (fromNotification) NotificationRoute.Game(kind, targetRoundId) else null,
            )
        }
        // A one-shot load through refreshJob; it does not start or restart the poll loop.
        loadGame(kind, targetRoundId)
    }

    fun consumeNotificationRoute() {
        _state.update { it.copy(notificationRoute = null) }
    }

    fun refreshGame() {
        val current = _state.value
        if (current.selectedGame == GameKind.HORSE) {
            loadHorse()
        } else {
            loadGame(current.selectedGame, current.selectedRoundId)
        }
    }

    /**
     * Not wrapped in suspendRunCatching, so failures reach the caller and do not go through
     * handleError.
     */
    suspend fun loadWalletLedger(filter: WalletLedgerFilter, cursor: Long?): WalletLedgerPage =
        api.walletLedger(filter, cursor = cursor)

    fun refreshWallet() {
        // Runs outside launchAction, so busy is not set first. A failure still goes through
        // handleError, which resolves any pending completion callbacks with false.
        viewModelScope.launch {
            suspendRunCatching {
                api.wallet().withAvatar(api)
            }.onSuccess(::applyProfile)
                .onFailure(::handleError)
        }
    }

    fun dailyCheckin() {
        // Returns at once when the state says check-in is not allowed.
        if (!_state.value.canDailyCheckin) return
        launchAction {
            val result = api.dailyCheckin()
            // The profile is optional in the result, but its message is always shown.
            result.profile?.let(::applyProfile)
            showMessage(result.message)
        }
    }

    fun submitExchange(direction: String, amountText: String) {
        // "", "abc", "0" and "-5" are all rejected. direction is passed to the API unchanged.
        val amount = amountText.toLongOrNull()
        if (amount == null || amount <= 0L) {
            showError("请输入有效的兑换数量")
            return
        }
        launchAction {
            val result = api.exchange(direction, amount)
            result.profile?.let(::applyProfile)
            showMessage(result.message)
        }
    }

    fun previewTransfer(uidText: String, amountText: String) {
        // The parsed uid is used only for validation; the original text is what transferPreview
        // receives.
        val uid = uidText.toLongOrNull()
        val amount = amountText.toLongOrNull()
        if (uid == null || uid <= 0L) {
            showError("请输入有效的收款 UID")
            return
        }
        // The minimum is 100: "99" is rejected and "100" passes.
        if (amount == null || amount < 100L) {
            showError("转赠金额最低 100 银元")
            return
        }
        launchAction {
            val preview = api.transferPreview(uidText, amount)
            // The preview is kept in state so that confirmTransfer can submit exactly what was
            // previewed.
            _state.update { it.copy(transferPreview = preview, busy = false) }
        }
    }

    fun confirmTransfer() {
        // Without a stored preview, confirming does nothing.
        val preview = _state.value.transferPreview ?: return
        launchAction {
            val result = api.transfer(preview)
            result.profile?.let(::applyProfile)
            // The preview is cleared only after a successful transfer; after a failure it stays so
            // the user can retry.
            _state.update { it.copy(transferPreview = null) }
            showMessage(result.message)
        }
    }

    fun closeTransferPreview() {
        _state.update { it.copy(transferPreview = null) }
    }

    fun gameAction(action: String, amount: Long = 0, roundId: Long = 0L) {
        val selectedGame = _state.value.selectedGame
        // Horse racing uses horseAction and horseRaceAction, so calls here are ignored for it.
        if (selectedGame == GameKind.HORSE) return
        if (selectedGame == GameKind.LUCKY) {
            // amount is the spin count for lucky, with a floor of 1: amount 0 gives one spin, 5
            // gives five.
            val count = amount.toInt().coerceAtLeast(1)
            // Only one lucky spin may run at a time.
            if (luckySpinInFlight.compareAndSet(false, true)) {
                // The prompt plays before the request, and a call made while a spin is in flight
                // plays nothing and is dropped.
                GameVoicePrompts.play(getApplication(), "lucky_spin")
                launchAction {
                    try {
                        // The spin holds the game lock so the lucky poll in loadGameOnce cannot
                        // run alongside it.
                        val (snapshot, message) = gameRequestMutex.withLock { api.spinLucky(count) }
                        // The spin result replaces the lucky snapshot directly, while polled lucky
                        // snapshots are merged through mergeLuckySnapshot.
                        _state.update { it.copy(lucky = snapshot, busy = false) }
                        showMessage(message)
                        GameVoicePrompts.play(
                            getApplication(),
                            gameVoiceKey(selectedGame, "spin")
                        )
                        refreshWallet()
                    } finally {
                        // Runs on success, failure and cancellation; it runs before launchAction
                        // passes a failure on to handleError.
                        luckySpinInFlight.set(false)
                    }
                }
            }
            return
        }

        launchAction {
            // The whole update runs under the lock. refreshWallet launches its own coroutine, so
            // the wallet request does not hold the lock.
            gameRequestMutex.withLock {
                val result = api.gameAction(
                    kind = selectedGame,
                    action = action,
                    amount = amount,
                    roundId = roundId,
                )
                _state.update { it.copy(game = result.snapshot) }
                // Invoked only after the new snapshot is in state, so the callback sees the joined
                // table.
                gameActionCompletion?.invoke(true)
                gameActionCompletion = null
                showMessage(result.message)
                GameVoicePrompts.play(
                    getApplication(),
                    gameVoiceKey(selectedGame, action)
                )
                refreshWallet()
            }
        }
    }

    fun joinGameTable(kind: GameKind, roundId: Long, amount: Long = 0, onComplete: (Boolean) -> Unit) {
        // These kinds have no tables, so the callback fails at once and no request is sent.
        if (kind == GameKind.HORSE || kind == GameKind.LUCKY) {
            onComplete(false)
            return
        }
        // gameAction reads selectedGame from state, so the kind and round must be written before
        // the call.
        _state.update { it.copy(selectedGame = kind, selectedRoundId = roundId) }
        gameActionCompletion = onComplete
        gameAction(action = "join", amount = amount, roundId = roundId)
    }

    fun setGameAutoSignup(
        kind: GameKind,
        enabled: Boolean,
        minAmount: Long,
        maxAmount: Long,
        rounds: Int,
        onComplete: (Boolean) -> Unit = {},
    ) {
        // Only the three table games support auto-signup; other kinds fail the callback without a
        // request.
        if (kind != GameKind.ZHAJINHUA && kind != GameKind.SHOWHAND && kind != GameKind.TENHALF) {
            onComplete(false)
            return
        }
        gameAutoSignupCompletion = onComplete
        launchAction {
            // setGameAutoSignup is a PortalApi method, and its snapshot sets the selection: table
            // id if positive, else round id if positive, else the previous selection. Example:
            // table 0, round 17 gives 17.
            val snapshot = gameRequestMutex.withLock {
                api.setGameAutoSignup(kind, enabled, minAmount, maxAmount, rounds)
            }
            _state.update {
                it.copy(
                    game = snapshot,
                    selectedRoundId = snapshot.selectedTableId.takeIf { id -> id > 0L }
                        ?: snapshot.roundId.takeIf { id -> id > 0L }
                        ?: it.selectedRoundId,
                    busy = false,
                )
            }
            gameAutoSignupCompletion?.invoke(true)
            gameAutoSignupCompletion = null
            showMessage(if (enabled) "自动报名已开启" else "自动报名已关闭")
        }
    }

    fun setGameAutoStart(
        kind: GameKind,
        enabled: Boolean,
        amount: Long,
        rounds: Int,
        onComplete: (Boolean) -> Unit = {},
    ) {
        // Same kinds as auto-signup; others fail the callback at once.
        if (kind != GameKind.ZHAJINHUA && kind != GameKind.SHOWHAND && kind != GameKind.TENHALF) {
            onComplete(false)
            return
        }
        gameAutoStartCompletion = onComplete
        launchAction {
            // setGameAutoStart here is the extension imported from the data package. The selection
            // follows the same table-then-round fallback as auto-signup.
            val snapshot = gameRequestMutex.withLock {
                api.setGameAutoStart(kind, enabled, amount, rounds)
            }
            _state.update {
                it.copy(
                    game = snapshot,
                    selectedRoundId = snapshot.selectedTableId.takeIf { id -> id > 0L }
                        ?: snapshot.roundId.takeIf { id -> id > 0L }
                        ?: it.selectedRoundId,
                    busy = false,
                )
            }
            gameAutoStartCompletion?.invoke(true)
            gameAutoStartCompletion = null
            showMessage(if (enabled) "自动开局已开启" else "自动开局已关闭")
        }
    }

    fun sendGameEmote(key: String, roundId: Long = 0L) {
        // Emotes are sent only while ZHAJINHUA is selected; no message is shown on success.
        if (_state.value.selectedGame != GameKind.ZHAJINHUA) return
        launchAction {
            gameRequestMutex.withLock {
                val result = api.sendGameEmote(key, roundId)
                _state.update {
                    it.copy(
                        game = result.snapshot,
                        selectedRoundId = result.snapshot.selectedTableId.takeIf { id -> id > 0L }
                            ?: result.snapshot.roundId.takeIf { id -> id > 0L }
                            ?: it.selectedRoundId,
                        busy = false,
                    )
                }
            }
        }
    }

    fun horseAction(action: String, value: String = "") {
        launchAction {
            // Not under gameRequestMutex: horse state is never loaded by loadGameOnce, so there is
            // no poll to conflict with.
            val snapshot = api.horseAction(action, value)
            _state.update { it.copy(horse = snapshot, busy = false) }
            showMessage("养马操作成功")
            GameVoicePrompts.play(
                getApplication(),
                horseVoiceKey(action)
            )
            refreshWallet()
        }
    }

    fun horseRaceAction(action: String, amount: Long = 0) {
        launchAction {
            // Also runs outside the game lock, for the same reason as horseAction.
            val snapshot = api.horseRaceAction(action, amount)
            _state.update { it.copy(horse = snapshot, busy = false) }
            showMessage("赛马操作成功")
            GameVoicePrompts.play(
                getApplication(),
                horseRaceVoiceKey(action)
            )
            refreshWallet()
        }
    }

    fun consumeMessage() {
        // Clears the one-shot message so a later state emission does not carry it again.
        _state.update { it.copy(message = null) }
    }

    fun consumeRandomDropNotice() {
        scratchFeatures.dismiss()
    }

    /**
     * Cancelling viewModelScope stops every coroutine of this class and of the helpers built on
     * the same scope. Coroutines launched on it afterwards are cancelled before they run.
     */
    fun shutdown() {
        luckySpinInFlight.set(false)
        viewModelScope.cancel()
    }

    fun logout() {
        viewModelScope.launch {
            // A failed logout request is ignored; the local reset below runs either way.
            runCatching { api.logout() }
            telegramJob?.cancel()
            gamePollJob?.cancel()
            portalChat.reset()
            scratchFeatures.reset()
            gameChat.reset()
            ChatTimelineStore.clear()
            gameLobby.reset()
            gameLeaderboards.reset()
            refreshJob?.cancel()
            // Stops GameTurnService along with the in-app state, so no game turn handling outlives
            // the session.
            GameTurnService.stop(getApplication())
            gameActionCompletion = null
            gameAutoSignupCompletion = null
            gameAutoStartCompletion = null
            luckySpinInFlight.set(false)
            // loading is false so the login screen shows instead of the boot state.
            _state.value = PortalUiState(loading = false)
        }
    }

    /**
     * Success reuses completeLogin with a null message, so a restored session shows no message.
     * Failure leaves the login screen without an error and without going through handleError.
     */
    private fun restoreSession() {
        viewModelScope.launch {
            suspendRunCatching { api.session().withAvatar(api) }
                .onSuccess { completeLogin(it, null) }
                .onFailure {
                    _state.update { current -> current.copy(loading = false, authenticated = false) }
                }
        }
    }

    /**
     * The default round is read from state when loadGame is called, not when the load runs.
     */
    private fun loadGame(kind: GameKind, roundId: Long = _state.value.selectedRoundId) {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            loadGameOnce(kind, roundId)
        }
    }

    private fun startGamePolling() {
        gamePollJob?.cancel()
        gamePollJob = viewModelScope.launch {
            // State is read again on each pass, so a change of game or round applies from the next
            // load. Each pass waits 1500 ms after its load ends, so the period is the load time
            // plus that delay.
            while (isActive) {
                val current = _state.value
                loadGameOnce(current.selectedGame, current.selectedRoundId)
                delay(GAME_REFRESH_INTERVAL_MS)
            }
        }
    }

    private suspend fun loadGameOnce(kind: GameKind, roundId: Long) {
        // Horse and dice snapshots are not loaded here; a poll started for dice only waits between
        // passes.
        if (kind == GameKind.HORSE || kind == GameKind.DICE) return
        gameRequestMutex.withLock {
            // Typed Any? because lucky and the other games return different snapshot types, which
            // are told apart below.
            suspendRunCatching<Any?> { if (kind == GameKind.LUCKY) api.lucky() else api.game(kind, roundId) }
                .onSuccess { snapshot ->
                    if (snapshot is LuckySnapshot) {
                        _state.update { it.copy(lucky = mergeLuckySnapshot(it.lucky, snapshot)) }
                    } else {
                        val game = snapshot as GameSnapshot
                        // For table games the server's table id wins, then its round id, then 0. A
                        // previous selection is not kept, so a finished table clears the
                        // selection.
                        val selectedRoundId =
                            if (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND || kind == GameKind.TENHALF) {
                                game.selectedTableId.takeIf { id -> id > 0L }
                                    ?: game.roundId.takeIf { id -> id > 0L }
                                    ?: 0L
                            } else {
                                // For other games the selection is read at this moment, after the
                                // request, so a selection made meanwhile is kept.
                                _state.value.selectedRoundId
                            }
                        _state.update { it.copy(selectedRoundId = selectedRoundId, game = game) }
                    }
                }
                .onFailure(::handleError)
        }
    }

    private fun loadHorse() {
        refreshJob?.cancel()
        // Uses refreshJob, so a pending game load is cancelled when horse data loads.
        refreshJob = viewModelScope.launch {
            suspendRunCatching { api.horse() }
                .onSuccess { snapshot -> _state.update { it.copy(horse = snapshot) } }
                .onFailure(::handleError)
        }
    }

    private suspend fun pollTelegram(challenge: TelegramChallenge) {
        // expiresIn is in seconds: 300 gives a deadline 300000 ms from now.
        val deadline = System.currentTimeMillis() + challenge.expiresIn * 1000L
        while (coroutineContext.isActive && System.currentTimeMillis() < deadline) {
            // The loop waits before each status request, so the first check comes one interval
            // after the challenge is shown.
            delay(GAME_REFRESH_INTERVAL_MS)
            suspendRunCatching { api.telegramStatus(challenge.challenge) }
                .onSuccess { status ->
                    when (status.status) {
                        "confirmed" -> {
                            // Cancelling its own job does not stop this non-suspending block, so
                            // completeLogin still runs. The loop then ends because isActive is
                            // false.
                            telegramJob?.cancel()
                            status.profile?.let { profile -> completeLogin(profile, "Telegram 登录成功") }
                        }
                        "expired", "rejected" -> {
                            // Only these two statuses end the poll; any other status leaves it
                            // running until the deadline.
                            _state.update {
                                it.copy(
                                    telegramChallenge = null,
                                    busy = false,
                                    error = status.error.ifBlank { "Telegram 登录未完成" },
                                )
                            }
                            telegramJob?.cancel()
                        }
                    }
                }
                .onFailure { throwable ->
                    _state.update { it.copy(error = throwable.message ?: "Telegram 状态查询失败") }
                }
        }
        // Reached after the deadline or cancellation. The expiry error is shown only if the loop
        // ran out on time with the challenge still pending; a confirmed login has already cleared
        // the challenge.
        if (_state.value.telegramChallenge != null && coroutineContext.isActive) {
            _state.update {
                it.copy(
                    telegramChallenge = null,
                    busy = false,
                    error = "Telegram 登录请求已过期，请重新发起",
                )
            }
        }
    }

    private fun completeLogin(profile: PortalProfile, message: String?) {
        // Compares the old account with the new one before the state is replaced, so chat state
        // from another account can be reset. Running it after the update would compare the new
        // account with itself.
        resetChangedChatIdentity(_state.value.account, profile.account, portalChat::reset, gameChat::reset)
        // authStep is set back to UID and the code cleared, so a later logout or expiry starts
        // again from UID entry.
        _state.update {
            it.withProfile(profile).copy(
                loading = false,
                authenticated = true,
                authStep = AuthStep.UID,
                codeInput = "",
                telegramChallenge = null,
                busy = false,
                message = message,
                error = null,
            )
        }
    }

    private fun applyProfile(profile: PortalProfile) {
        // Same account check as completeLogin, for profile updates that arrive after login.
        resetChangedChatIdentity(_state.value.account, profile.account, portalChat::reset, gameChat::reset)
        _state.update { it.withProfile(profile).copy(busy = false) }
    }

    private fun showMessage(message: String) {
        _state.update { it.copy(busy = false, message = message) }
    }

    private fun showRandomDrop(drop: ChatRandomDrop) {
        scratchFeatures.enqueue(drop)
    }

    internal fun onPortalSessionExpired() {
        // Sends a 401 through the normal error path; whether the session is cleared is decided by
        // shouldResetPortalSession.
        handleError(PortalApiException("登录状态已失效，请重新登录", statusCode = 401))
    }

    internal val chatSignupApi: PortalApi
        get() = api

    private fun handleError(throwable: Throwable) {
        // Every error is recorded before the state changes, including errors from wallet refreshes
        // and polls.
        ClientDiagnostics.record("portal", throwable)
        // A PortalApiException always uses its own message. Other errors fall back to the generic
        // network text only when their message is null.
        val message = if (throwable is PortalApiException) throwable.message else throwable.message ?: "网络请求失败，请稍后重试"
        val clearSession = throwable is PortalApiException &&
            shouldResetPortalSession(throwable.statusCode, throwable.message, throwable.code)
        if (clearSession) {
            telegramJob?.cancel()
            gamePollJob?.cancel()
            refreshJob?.cancel()
            portalChat.reset()
            gameChat.reset()
            ChatTimelineStore.clear()
            // The whole state is replaced, so account, game and chat data are dropped and the
            // login screen shows this message.
            _state.value = PortalUiState(
                loading = false,
                error = "登录状态已失效，请重新验证 HDSky UID",
            )
        } else {
            // Other errors leave the session in place and only show the message.
            _state.update { current -> current.copy(busy = false, error = message) }
        }
        // Every error, an expired session included, resolves all three pending callbacks with
        // false, including errors from a wallet refresh or a poll. Each callback is cleared so it
        // fires only once.
        gameActionCompletion?.invoke(false)
        gameActionCompletion = null
        gameAutoSignupCompletion?.invoke(false)
        gameAutoSignupCompletion = null
        gameAutoStartCompletion?.invoke(false)
        gameAutoStartCompletion = null
    }

    private fun showError(message: String) {
        // Local validation errors are not recorded and do not resolve pending completion
        // callbacks.
        _state.update { current -> current.copy(busy = false, error = message) }
    }

    private fun launchAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            // busy is set and the old error cleared before the block runs. A successful block must
            // reset busy itself, through showMessage, applyProfile, completeLogin or an explicit
            // copy; a failure is reset by handleError.
            _state.update { it.copy(busy = true, error = null) }
            suspendRunCatching { block() }.onFailure(::handleError)
        }
    }

    // Like runCatching, but lets coroutine cancellation propagate.
    private suspend fun <T> suspendRunCatching(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: Throwable) {
            // Rethrowing lets a cancelled job stop quietly: cancelling gamePollJob during a
            // request does not reach handleError or show an error.
            if (e is CancellationException) throw e
            Result.failure(e)
        }

    private companion object {
        /**
         * Used both as the game poll interval and as the wait between Telegram status checks.
         */
        const val GAME_REFRESH_INTERVAL_MS = 1500L
    }
}

/**
 * The avatar is not part of the profile: the unified avatar is loaded and cached on its own
 * (rememberUnifiedAvatar), so a loaded profile is used as it is.
 */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
internal suspend fun PortalProfile.withAvatar(api: PortalApi): PortalProfile = this
