/*
 * Drives the chat screen by fetching snapshots from PortalApi, merging them into ChatTimelineStore
 * and mirroring the merged timeline into the shared PortalUiState flow. A single polling coroutine
 * alternates full reloads with incremental fetches from lobbyCursor; it runs only while the
 * controller is enabled, the app is in the foreground and either the chat tab is selected or mini
 * polling is on. Outgoing messages are handed to ChatOutbox, and its results feed the wallet,
 * message and random-drop callbacks. All methods share the mutable fields below, so callers must
 * call reset or identityChanged whenever the cursor should start again from zero.
 */
package de.brasatra.hdsky.ui

import android.os.SystemClock

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatRandomDrop
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.lotteryLocalCommand
import de.brasatra.hdsky.model.PortalUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class PortalChatController(
    private val api: PortalApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<PortalUiState>,
    private val onRefreshWallet: () -> Unit,
    private val onShowMessage: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onRandomDrop: (ChatRandomDrop) -> Unit = {},
) {
    private val requestMutex = Mutex()
    private var pollingJob: Job? = null
    // Id of the last message received; incremental polls ask for messages after it.
    private var lobbyCursor: Long = 0L
    private var enabled = true
    private var miniChatPolling = false

    init {
        scope.launch {
            // Reacts to foreground changes: leaving the foreground or being disabled stops
            // polling, and returning restarts it only if chat or mini polling still wants updates.
            PortalForegroundStore.active.collect { active ->
                if (!enabled || !active) {
                    stopPolling()
                } else if (state.value.selectedTab == AppTab.CHAT || miniChatPolling) {
                    startPolling()
                }
            }
        }
        scope.launch {
            // Keeps state.chat in step with every timeline change, including merges made by
            // ChatOutbox.
            ChatTimelineStore.snapshot.collect { snapshot ->
                state.update { current ->
                    current.copy(chat = snapshot)
                }
            }
        }
    }

    fun setDraft(value: String) {
        // Drafts are truncated, so a 300-character paste keeps only its first 240 characters.
        state.update { it.copy(chatDraft = value.take(MAX_LENGTH)) }
    }

    fun setReplyTarget(message: ChatMessage) {
        // Messages without a positive id cannot be replied to and are ignored.
        if (message.id <= 0L) return
        state.update { it.copy(chatReplyTarget = message) }
    }

    fun clearReplyTarget() {
        state.update { it.copy(chatReplyTarget = null) }
    }

    fun refresh() {
        if (!enabled) return
        scope.launch {
            state.update { it.copy(chatBusy = true) }
            load(afterId = 0L, notifyError = true)
        }
    }

    fun send() {
        if (!enabled) return
        val current = state.value
        val text = current.chatDraft.trim()
        if (text.isBlank()) {
            onError(IllegalArgumentException("请输入聊天内容"))
            return
        }
        // Lottery commands are handled locally and never sent to the server.
        if (lotteryLocalCommand(text)) {
            state.update { it.copy(chatDraft = "", chatReplyTarget = null) }
            LotteryStore.activateEntry()
            return
        }
        val replyTarget = current.chatReplyTarget
        // Null when there is no reply target; otherwise gameChatRoomForMessage picks the room.
        val replyRoom = replyTarget?.let(::gameChatRoomForMessage)
        // The draft and reply target are cleared before sending, so a send failure does not
        // restore them.
        state.update { it.copy(chatDraft = "", chatReplyTarget = null) }
        ChatOutbox.send(
            api = api,
            scope = scope,
            text = text,
            reply = current.chatReplyTarget,
            room = replyRoom,
            onSuccess = { result ->
                result.randomDrop?.let(onRandomDrop)
                result.transfer?.message?.takeIf { it.isNotBlank() }?.let(onShowMessage)
                if (result.transfer != null || result.randomDrop != null || text.startsWith("/red ")) {
                    onRefreshWallet()
                }
            },
        )
        // Copies the snapshot immediately instead of waiting for the collector started in init.
        state.update { it.copy(chat = ChatTimelineStore.snapshot.value) }
    }

    fun setMiniPolling(enabled: Boolean) {
        miniChatPolling = enabled
        // Turning mini polling off stops the loop only when the chat tab is not selected, so an
        // open chat tab keeps polling.
        if (enabled && this.enabled) startPolling() else if (state.value.selectedTab != AppTab.CHAT) stopPolling()
    }

    fun startPolling() {
        if (!enabled) return
        if (!PortalForegroundStore.active.value) return
        // Cancelling the previous job ensures only one polling loop runs.
        pollingJob?.cancel()
        pollingJob = scope.launch {
            var cycles = 0
            var lastFullRefreshAt = 0L
            // The loop ends on its own once the chat tab is left and mini polling is off, or the
            // controller is disabled.
            while (isActive && enabled && (state.value.selectedTab == AppTab.CHAT || miniChatPolling)) {
                val nowMs = SystemClock.elapsedRealtime()
                // A full reload happens on the first cycle and then at most every 30 seconds.
                val useFullRefresh = cycles == 0 || nowMs - lastFullRefreshAt >= 30_000L
                val changed = load(
                    afterId = if (useFullRefresh) 0L else lobbyCursor,
                    notifyError = cycles == 0,
                )
                // Only a successful full reload resets the timer, so a failed one is retried on
                // the next cycle. Example: a success at 10,000 ms makes the next full reload
                // happen at 40,000 ms or later.
                if (useFullRefresh && changed) lastFullRefreshAt = nowMs
                cycles += 1
                // load reports success rather than new data, so the loop waits 150 ms after a
                // successful fetch and 2 s after a failure.
                delay(if (changed) 150L else 2000L)
            }
        }
    }

    fun setEnabled(value: Boolean) {
        // Repeating the current value does nothing, so polling is not restarted needlessly.
        if (enabled == value) return
        enabled = value
        if (!value) {
            stopPolling()
        } else if (state.value.selectedTab == AppTab.CHAT || miniChatPolling) {
            startPolling()
        }
    }

    fun stopPollingIfNotMini() {
        if (!miniChatPolling) stopPolling()
    }

    fun identityChanged() {
        // Resets the cursor and restarts polling, whose first cycle is always a full reload.
        lobbyCursor = 0L
        state.update { it.copy(chatDraft = "", chatReplyTarget = null) }
        if (!enabled) return
        if (state.value.selectedTab == AppTab.CHAT || miniChatPolling) {
            startPolling()
        }
    }

    fun reset() {
        stopPolling()
        lobbyCursor = 0L
        miniChatPolling = false
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun load(afterId: Long, notifyError: Boolean): Boolean {
        // Captured before the request so the response can be checked against a later reset.
        val generation = ChatTimelineStore.generation
        return suspendRunCatching { api.chat(afterId = afterId) }
            .onSuccess { data: ChatSnapshot ->
                // Ignore results fetched before the timeline was reset.
                if (generation != ChatTimelineStore.generation) {
                    return@onSuccess
                }
                // The cursor advances only for results from the current generation.
                lobbyCursor = data.lastMessageId
                ChatTimelineStore.merge(data)
                state.update { it.copy(chat = ChatTimelineStore.snapshot.value, chatBusy = false) }
            }
            .onFailure { error ->
                state.update {
                    it.copy(
                        chatBusy = false,
                    )
                }
                if (notifyError) onError(error)
            }
            .isSuccess
    }

    private suspend fun <T> suspendRunCatching(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: Throwable) {
            // Cancellation is rethrown so stopPolling ends the loop instead of reporting an error.
            if (e is CancellationException) throw e
            Result.failure(e)
        }

    private companion object {
        const val CHAT_REFRESH_INTERVAL_MS = 5000L
        const val MAX_LENGTH = 240
    }
}
