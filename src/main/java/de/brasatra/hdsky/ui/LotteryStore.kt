/*
 * Keeps the chat lottery panel's state for the signed-in portal account as a single StateFlow of
 * LotteryState, and runs its network calls on a private main-thread coroutine scope. attach must
 * run first: it sets up the api, prefs and scope and follows account changes. Each account change
 * bumps revision, and every async path captures it to drop stale results. Actions and creates save
 * their request keys with commit() before they are sent, so an unconfirmed request can later be
 * retried or confirmed under the same key.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.content.SharedPreferences

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.lotteryOwner
import de.brasatra.hdsky.model.lotteryDefinitiveFailure
import de.brasatra.hdsky.model.lotterySpecHash
import de.brasatra.hdsky.model.lotteryRows
import de.brasatra.hdsky.model.lotteryText

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

object LotteryStore {
    /**
     * Single source of truth; UI reads it through state, and every mutation goes through update or
     * value on this flow.
     */
    internal val mutable = MutableStateFlow(LotteryState())
    /**
     * Guards refresh only; it is taken with tryLock, so a concurrent caller returns instead of
     * waiting.
     */
    private val refreshMutex = Mutex()
    /**
     * Encrypts and decrypts the per-owner create journal stored under "$owner.create".
     */
    internal val journal = LotteryCreateJournal()
    val state = mutable.asStateFlow()
    internal lateinit var scope: CoroutineScope
    internal lateinit var api: PortalApi
    internal lateinit var prefs: SharedPreferences
    /**
     * Count of open hosts, never below zero; each open also starts commands and a host loop.
     */
    internal var hosts = 0
    /**
     * Generation counter, incremented on account switch or reset and on every act. Async work
     * compares its captured copy with this to discard results from a previous account or action.
     */
    internal var revision = 0
    internal var detailJob: Job? = null
    internal var commandJob: Job? = null
    internal var actionJob: Job? = null
    internal var createJob: Job? = null
    private var attached: Job? = null
    /**
     * Wallet refresh callback from the latest attach, called after a confirmed action receipt or a
     * successful create.
     */
    internal var wallet: () -> Unit = {}

    fun attach(context: Context, appState: StateFlow<PortalUiState>, coroutineScope: CoroutineScope, refreshWallet: () -> Unit) {
        wallet = refreshWallet
        // Scope, api, prefs and the attach loop are created once; later attach calls only replace
        // wallet and add another account collector.
        if (!::scope.isInitialized) {
            api = PortalApi(context.applicationContext)
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            prefs = context.getSharedPreferences("chat_lottery", Context.MODE_PRIVATE)
            attached = scope.launch { attachLoop() }
        }
        coroutineScope.launch {
            appState.collect { app ->
                val owner = lotteryOwner(app.account)
                // A blank owner means signed out: running jobs are cancelled, revision moves on so
                // their late results are ignored, and state resets to defaults.
                if (owner.isBlank()) {
                    detailJob?.cancel()
                    actionJob?.cancel()
                    createJob?.cancel()
                    revision++
                    mutable.value = LotteryState()
                } else if (owner != state.value.owner) {
                    detailJob?.cancel()
                    actionJob?.cancel()
                    createJob?.cancel()
                    revision++
                    val pending = prefs.getString("$owner.pending", null)?.let {
                        runCatching {
                            val saved = JSONObject(it)
                            LotteryPending(saved.getLong("id"), saved.getString("action"), saved.getString("key"))
                        }.getOrNull()
                    }
                    mutable.value = LotteryState(
                        owner = owner,
                        entryHidden = prefs.getBoolean("$owner.entryHidden", false),
                        collapsed = prefs.getBoolean("collapsed", false),
                        pending = pending,
                        createPending = prefs.contains("$owner.create")
                    )
                }
            }
        }
    }

    fun host(open: Boolean) {
        // For example, two opens and three closes give 0, not -1.
        hosts = (hosts + if (open) 1 else -1).coerceAtLeast(0)
        if (open && ::scope.isInitialized) {
            commands()
            scope.launch { hostLoop() }
        }
    }

    fun collapse(value: Boolean) {
        prefs.edit().putBoolean("collapsed", value).apply()
        mutable.update { it.copy(collapsed = value) }
    }

    fun hideEntry() {
        if (state.value.owner.isNotBlank()) {
            prefs.edit().putBoolean("${state.value.owner}.entryHidden", true).apply()
            mutable.update { it.copy(entryHidden = true) }
        }
    }

    fun activateEntry() {
        if (state.value.owner.isBlank()) return
        prefs.edit()
            .putBoolean("${state.value.owner}.entryHidden", false)
            .putBoolean("collapsed", false)
            .apply()
        // The state change is applied before the refresh starts, so the entry shows at once.
        mutable.update { lotteryEntryAfterCommand(it) }
        scope.launch { activateEntryLoop() }
    }

    fun openCenter() {
        if (state.value.owner.isBlank()) return
        mutable.update { it.copy(centerVisible = true) }
        commands()
    }

    fun closeCenter() {
        mutable.update { it.copy(centerVisible = false) }
    }

    fun open(id: Long) {
        if (id <= 0L || state.value.owner.isBlank()) return
        mutable.update { it.copy(selected = id, detail = null, detailLoading = true, error = "") }
        reloadDetail()
    }

    fun dismiss() {
        detailJob?.cancel()
        mutable.update { it.copy(selected = 0L, detail = null, detailLoading = false, error = "") }
    }

    fun commands() {
        if (!::scope.isInitialized || state.value.owner.isBlank()) return
        // At most one command job runs at a time; a call while it is active does nothing.
        if (commandJob?.isActive == true) return
        val expected = revision
        commandJob = scope.launch { commandLoop(expected) }
    }

    suspend fun refresh() {
        if (state.value.owner.isBlank()) return
        // Skip when another refresh is already running
        if (!refreshMutex.tryLock()) return
        val expected = revision
        try {
            val client = state.value.pending?.key
            // Sending the pending action's key lets the response include an actionReceipt for that
            // request.
            val data = api.get("/api/portal/lotteries?kind=visible" + (client?.let { "&requestKey=$it" } ?: ""))
            if (expected != revision) return
            // A done receipt settles the pending action: the key is removed from prefs, the wallet
            // reloads and the receipt's error text becomes the message.
            data.optJSONObject("actionReceipt")?.takeIf { it.optBoolean("done") }?.let { receipt ->
                clearPending()
                wallet()
                mutable.update { it.copy(message = receipt.lotteryText("error")) }
            }
            mutable.update {
                it.copy(items = data.optJSONArray("items").lotteryRows(JSONObject::lotteryRefreshItem))
            }
            // Detail is not reloaded while an action is busy, because the action path manages it.
            if (state.value.selected > 0L && !state.value.busy) reloadDetail()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not shown as a sync error.
            throw error
        } catch (error: Exception) {
            if (expected == revision) {
                mutable.update { it.copy(error = error.message ?: "同步失败，稍后重试") }
            }
        } finally {
            refreshMutex.unlock()
        }
    }

    fun reloadDetail() {
        detailJob?.cancel()
        val id = state.value.selected
        val expected = revision
        // The previous detail job is cancelled even when no lottery is selected.
        if (id <= 0L) return
        detailJob = scope.launch { loadDetail(id, expected) }
    }

    fun act(id: Long, action: String) {
        val values = state.value
        if (values.owner.isBlank() || values.busy) return
        val active = values.pending
        // Only the action that is still pending may be sent. For example, with pending (id 5,
        // "join"), act(7, "join") is refused with a message.
        if (active != null && (active.id != id || active.action != action)) {
            mutable.update { it.copy(message = "上一项操作结果待确认，请先重试原操作") }
            return
        }
        // A retry of the same action reuses the stored key, so the server can treat it as the same
        // request; a fresh action gets a new UUID.
        val stage = active ?: LotteryPending(id, action, UUID.randomUUID().toString())
        // commit() writes synchronously; the key must be on disk before the request leaves,
        // otherwise the action is not sent.
        if (!prefs.edit().putString("${values.owner}.pending", JSONObject().put("id", id).put("action", action).put("key", stage.key).toString()).commit()) {
            mutable.update { it.copy(message = "无法保存操作编号，请检查磁盘空间") }
            return
        }
        // Bumping revision makes any in-flight refresh or detail load discard its result, because
        // the action will change the lottery.
        revision++
        detailJob?.cancel()
        val expected = revision
        mutable.update { it.copy(message = "", busy = true, pending = stage) }
        actionJob = scope.launch { runAction(values, id, action, stage, expected) }
    }

    internal fun clearPending() {
        prefs.edit().remove("${state.value.owner}.pending").commit()
        mutable.update { it.copy(pending = null) }
    }

    /**
     * Pages through record lists by cursor; a missing nextCursor reads as 0.
     */
    suspend fun records(kind: String, cursor: Long): Pair<List<Lottery>, Long> {
        require(kind in listOf("created", "participated", "won"))
        val expected = revision
        val data = api.get("/api/portal/lotteries?kind=$kind&cursor=$cursor")
        if (expected != revision || state.value.owner.isBlank()) error("账户已切换")
        return data.optJSONArray("items").lotteryRows(JSONObject::lotteryRecordItem) to data.optLong("nextCursor")
    }

    suspend fun form(action: String, input: JSONObject): JSONObject {
        check(state.value.owner.isNotBlank()) { "请先登录" }
        val expected = revision
        val owner = state.value.owner
        val createKey = "$owner.create"
        if (action == "create") {
            check(!state.value.busy) { "上一操作尚在提交，请稍候" }
            val hash = lotterySpecHash(input.getJSONObject("spec"))
            // A missing or unparsable journal reads as null, which takes the fresh-create branch.
            val journal = runCatching { JSONObject(prefs.getString(createKey, "{}")!!) }.getOrNull()
            // A stored journal entry means an earlier create is unconfirmed; it may only be retried with the same spec
            if (journal?.has("cipher") == true) {
                val staged = this.journal.decrypt(owner, journal)
                check(staged.optString("hash") == hash) { "上一场发布结果待确认，请先点击「确认上次发布结果」" }
                input.put("requestKey", staged.optString("requestKey"))
            } else {
                // A journal with a plain key and no cipher blocks the create until it is resolved.
                check(journal?.has("key") != true) { "旧发布编号待确认，请恢复原表单重试" }
                val key = input.optString("requestKey")
                input.put("requestKey", key.ifBlank { UUID.randomUUID().toString() })
                // The journal holds an encrypted copy of the full input plus the spec hash, so
                // recovery can match and resend it.
                val encrypted = this.journal.encrypt(owner, JSONObject(input.toString()).put("hash", hash))
                check(prefs.edit().putString(createKey, encrypted.toString()).commit()) { "无法保存发布编号，请检查磁盘空间" }
            }
            mutable.update { it.copy(busy = true, createPending = true) }
        }
        val result = try {
            ensureAccount(owner)
            when (action) {
                "context" -> api.get("/api/portal/lotteries/context")
                "poster" -> api.post("/api/portal/lotteries/poster", input)
                "create" -> api.post("/api/portal/lotteries", input)
                else -> error("无效动作")
            }
        } catch (error: Throwable) {
            // Only a failure judged definitive drops the journal; other errors keep it so the
            // create can still be confirmed later.
            if (error is PortalApiException && action == "create" && lotteryDefinitiveFailure(error.statusCode, error.message)) {
                prefs.edit().remove(createKey).commit()
                if (expected == revision) mutable.update { it.copy(createPending = false) }
            }
            if (action == "create" && expected == revision) mutable.update { it.copy(busy = false) }
            throw error
        }
        if (action == "create" && expected == revision) mutable.update { it.copy(busy = false) }
        // If the account changed during the call, this throws before the journal entry is removed.
        if (expected != revision) error("账户已切换")
        if (action == "create") {
            prefs.edit().remove(createKey).commit()
            mutable.update { it.copy(createPending = false) }
            wallet()
            refresh()
        }
        return result
    }

    fun recoverCreate() {
        // Runs only when a create is unconfirmed and no other submission is busy.
        if (state.value.busy || !state.value.createPending) return
        val owner = state.value.owner
        val expected = revision
        createJob = scope.launch { confirmCreate(owner, expected) }
    }

    suspend fun claim(id: Long, winner: Long, key: String): JSONObject {
        val expected = revision
        check(state.value.owner.isNotBlank())
        val owner = state.value.owner
        ensureAccount(owner)
        // The selected lottery is checked before and after the post, so a panel closed meanwhile
        // makes the call throw.
        check(state.value.selected == id) { "抽奖面板已关闭" }
        val response = api.post("/api/portal/lotteries/$id/claimCode", JSONObject().put("requestKey", key).put("winnerId", winner))
        check(expected == revision && state.value.selected == id) { "抽奖面板已关闭" }
        return response
    }

    internal suspend fun ensureAccount(owner: String) {
        // The owner is checked against local state both before and after fetching the server
        // session, which catches a switch on either side.
        check(owner.isNotBlank() && owner == state.value.owner) { "账户已切换，请重新打开面板" }
        val session = api.session()
        check(lotteryOwner(session.account) == owner && owner == state.value.owner) { "账户已切换，请重新打开面板" }
    }
    fun retryPending() {
        // Replays the pending action through act with its id and action, which reuses its stored
        // key.
        state.value.pending?.let { act(it.id, it.action) }
    }

    fun clearError() {
        mutable.update { it.copy(error = "", message = "") }
    }

    private suspend fun attachLoop() = pollLoop(scope)

    private suspend fun hostLoop() = LotteryStoreHost()(scope)

    private suspend fun activateEntryLoop() = refresh()

    private suspend fun commandLoop(expected: Int) = LotteryStoreCommands(expected)(scope)

    private suspend fun loadDetail(id: Long, expected: Int) = de.brasatra.hdsky.ui.reloadDetail(id, expected)

    private suspend fun runAction(values: LotteryState, id: Long, action: String, stage: LotteryPending, expected: Int) =
        runLotteryAction(values, id, action, stage, expected)

    private suspend fun confirmCreate(owner: String, expected: Int) = LotteryStoreRecoverCreate(owner, expected)(scope)
}
