/*
 * Keeps the chat panel of one game room in sync with the server and feeds its UI state. A polling
 * coroutine subscribes to the current room, loads its messages, merges them into the shared
 * ChatTimelineStore and mirrors that store into the state flow. Polling runs only while the
 * controller is active and enabled and the portal is in the foreground. Leaving a room,
 * deactivating or disabling releases the server subscription. Sending goes through ChatOutbox,
 * with transfer and drop results passed to the callbacks.
 */
package de.brasatra.hdsky.ui

import android.os.SystemClock

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.lotteryLocalCommand

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class GameChatController(
    private val api: PortalApi,
    private val scope: CoroutineScope,
    private val onTransfer: () -> Unit = {},
    private val onRandomDrop: (ChatRandomDrop) -> Unit = {},
) {
    private val _state = MutableStateFlow(GameChatUiState())
    val state: StateFlow<GameChatUiState> = _state.asStateFlow()
    // Serializes the subscribe and unsubscribe calls so a release and a new subscription never
    // overlap; chat loads do not take this lock.
    private val requestMutex = Mutex()
    private var pollingJob: Job? = null
    private var enabled = true
    private var active = false
    // Id of the last message seen in the current room; incremental loads ask for messages after
    // it, and 0 means a full reload.
    private var roomCursor = 0L
    // Room the server has confirmed a subscription for, or null; it decides whether
    // ensureSubscription must call the api again.
    private var subscribedRoom: GameChatRoom? = null

    init {
        scope.launch {
            // Going to the background only cancels polling and keeps the subscription; coming back
            // restarts polling only if the controller still wants it.
            PortalForegroundStore.active.collect { nextActive ->
                if (nextActive) {
                    if (active && enabled) startPolling()
                } else {
                    stopPolling()
                }
            }
        }
        scope.launch {
            // Every change in the shared timeline is copied into this controller's state,
            // including messages merged by other controllers or the outbox.
            ChatTimelineStore.snapshot.collect { snapshot ->
                _state.update { it.copy(chat = snapshot) }
            }
        }
    }

    fun openRoom(gameKind: GameKind, roundId: Long) {
        // A negative round id is clamped to 0, so -5 and 0 open the same room.
        openRoom(GameChatRoom(gameKind, roundId.coerceAtLeast(0L)))
    }

    fun openRoom(room: GameChatRoom) {
        // Reopening the room already shown changes nothing, which keeps the cursor and the running
        // poll.
        if (_state.value.room?.key == room.key) return
        roomCursor = 0L
        _state.value = _state.value.copy(
            room = room,
            chat = ChatTimelineStore.snapshot.value,
            replyTarget = null,
            error = null,
        )
        // The old subscription is released before polling restarts, so the next pass subscribes to
        // the new room. While inactive, nothing is sent and subscribedRoom is left as it is.
        if (active && enabled) {
            val oldRoom = subscribedRoom
            subscribedRoom = null
            oldRoom?.let(::releaseSubscription)
            startPolling()
        }
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value && enabled) startPolling() else {
            stopPolling()
            val room = subscribedRoom
            subscribedRoom = null
            room?.let(::releaseSubscription)
        }
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) {
            if (active) startPolling()
        } else {
            stopPolling()
            val room = subscribedRoom
            subscribedRoom = null
            room?.let(::releaseSubscription)
        }
    }

    fun setDraft(value: String) {
        // A 300-character paste keeps only its first 240 characters. Editing also clears any shown
        // error.
        _state.update { it.copy(draft = value.take(CHAT_MAX_LENGTH), error = null) }
    }

    fun setReplyTarget(message: ChatMessage) {
        // Messages with an id of 0 or less cannot be replied to and are ignored.
        if (message.id > 0L) {
            _state.update { it.copy(replyTarget = message, error = null) }
        }
    }

    fun clearReplyTarget() {
        _state.update { it.copy(replyTarget = null) }
    }

    fun refresh() {
        if (!enabled) return
        scope.launch {
            load(afterId = 0L, notifyError = true)
        }
    }

    fun send() {
        // The local lottery command is handled before the enabled check, so it works even while
        // chat is disabled.
        if (lotteryLocalCommand(state.value.draft)) {
            LotteryStore.activateEntry()
            setDraft("")
            clearReplyTarget()
            return
        }
        if (!enabled) return
        val current = _state.value
        val replyRoom = current.replyTarget?.let(::gameChatRoomForMessage)
        // With no reply target this is the open room. A reply target that maps to a room sends
        // there. A target without a room gives null, and the message goes out as a reply only.
        val room = if (current.replyTarget == null || replyRoom != null) replyRoom ?: current.room else null
        if (room == null && current.replyTarget == null) return
        val text = current.draft.trim()
        // A blank draft is rejected without clearing it.
        if (text.isBlank()) return
        val target = current.replyTarget
        _state.update { it.copy(draft = "", replyTarget = null, error = null) }
        ChatOutbox.send(
            api,
            scope,
            text,
            target,
            room,
        ) { result ->
            result.randomDrop?.let(onRandomDrop)
            if (result.transfer != null || result.randomDrop != null) onTransfer()
        }
        // The state picks up the store's snapshot right after the text is handed to the outbox.
        _state.update { it.copy(chat = ChatTimelineStore.snapshot.value) }
    }

    fun identityChanged() {
        stopPolling()
        roomCursor = 0L
        // The subscription is forgotten without a release call, so the next pass subscribes again.
        subscribedRoom = null
        _state.update { it.copy(draft = "", replyTarget = null) }
        if (active && enabled) startPolling()
    }

    fun reset() {
        active = false
        stopPolling()
        val room = subscribedRoom
        subscribedRoom = null
        room?.let(::releaseSubscription)
        _state.value = GameChatUiState()
    }

    // Each pass first makes sure of the subscription, then loads the room. It waits 150 ms after a
    // good load and 2 s after a failed one. Load errors are shown only on the first pass, but
    // subscription errors are shown on every pass.
    private fun startPolling() {
        if (!PortalForegroundStore.active.value) return
        pollingJob?.cancel()
        pollingJob = scope.launch {
            var firstPass = true
            var lastFullLoadAt = 0L
            while (isActive && active && enabled) {
                val room = _state.value.room ?: return@launch
                val subscribed = ensureSubscription(room)
                val now = SystemClock.elapsedRealtime()
                // The whole room is reloaded on the first pass and again 30 seconds after the last successful full load.
                val fullLoad = firstPass || now - lastFullLoadAt >= 30_000L
                val ok = load(
                    afterId = if (fullLoad) 0L else roomCursor,
                    notifyError = firstPass,
                )
                if (fullLoad && ok) lastFullLoadAt = now
                subscribed.exceptionOrNull()?.let(::showError)
                delay(if (ok) 150L else 2_000L)
                firstPass = false
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun ensureSubscription(room: GameChatRoom): Result<Unit> {
        // When an earlier subscription attempt was not recorded, this is retried on every pass.
        if (subscribedRoom?.key == room.key) return Result.success(Unit)
        val subscription = runSuspend {
            requestMutex.withLock {
                api.setGameChatSubscription(room, true)
            }
        }
        // The subscription is recorded only if the server returned true and the same room is still
        // open on an active controller. A false result still counts as success, so no error is
        // shown.
        if (subscription.getOrNull() == true && active && _state.value.room?.key == room.key) {
            subscribedRoom = room
        }
        return subscription.map {}
    }

    private fun releaseSubscription(room: GameChatRoom) {
        scope.launch {
            runSuspend {
                requestMutex.withLock {
                    api.setGameChatSubscription(room, false)
                }
            }
        }
    }

    private suspend fun load(afterId: Long, notifyError: Boolean): Boolean {
        val room = _state.value.room ?: return false
        // If the timeline generation changes while the request runs, the response is dropped but
        // still reported as a success.
        val timelineGeneration = ChatTimelineStore.generation
        if (afterId == 0L) {
            // Only full loads show the busy flag, so frequent incremental polls do not flicker it.
            _state.update { it.copy(busy = true, error = null) }
        }
        return runSuspend {
            api.chat(afterId = afterId, room = room)
        }.fold(
            onSuccess = { snapshot ->
                val latest = _state.value
                if (latest.room?.key == room.key &&
                    timelineGeneration == ChatTimelineStore.generation
                ) {
                    roomCursor = snapshot.lastMessageId
                    ChatTimelineStore.merge(snapshot)
                    _state.update {
                        it.copy(
                            chat = ChatTimelineStore.snapshot.value,
                            busy = false,
                        )
                    }
                }
                true
            },
            onFailure = { error ->
                _state.update { it.copy(busy = false) }
                if (notifyError) showError(error)
                false
            },
        )
    }

    private fun showError(error: Throwable) {
        // A fixed fallback text is shown when the exception carries no message.
        val message = error.message ?: "牌桌聊天同步失败"
        _state.update { it.copy(busy = false, error = message) }
    }

    // Cancellation is rethrown so a cancelled poll really stops instead of being treated as a
    // failed request.
    private suspend fun <T> runSuspend(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }

    private companion object {
        const val CHAT_MAX_LENGTH = 240
        const val CHAT_REFRESH_INTERVAL_MS = 4_000L
    }
}
