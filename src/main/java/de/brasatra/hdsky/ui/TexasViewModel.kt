/*
 * Keeps the poker table screen's state for one bound account: it polls the table and leaderboard,
 * and it sends player actions and emotes. bind sets the account scope and restores any unconfirmed
 * operation from shared preferences. monitor then refreshes the table every two seconds and the
 * leaderboard every fifteenth pass. submit stores an operation, marks it pending and busy, and
 * posts it in a coroutine. Each async result checks owner and the generation counters, and is
 * dropped if the account changed or newer work started; after bind, state updates use
 * compareAndSet retry loops on the one MutableStateFlow.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.data.TexasOperation
import de.brasatra.hdsky.data.parseTexas
import de.brasatra.hdsky.data.texas
import de.brasatra.hdsky.data.texasAction
import de.brasatra.hdsky.data.texasLeaders
import de.brasatra.hdsky.model.GameAction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class TexasViewModel(app: Application) : AndroidViewModel(app) {
    private val api = PortalApi(app)
    private val prefs = app.getSharedPreferences("texas_pending", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(TexasUiState())
    val state: StateFlow<TexasUiState> = mutable.asStateFlow()
    private var uid = 0L
    private var owner = ""
    /**
     * bind, unbind and each action submit bump generation; emote submits bump emoteGeneration;
     * refresh alone bumps readSequence.
     */
    private var generation = 0L
    private var emoteGeneration = 0L
    private var readSequence = 0L
    /**
     * serverTime and elapsed pair the last snapshot's server clock with the device's
     * elapsedRealtime when it arrived, so monitor can extrapolate.
     */
    private var serverTime = 0L
    private var elapsed = 0L
    /**
     * bind to a new account and unbind cancel these together.
     */
    private val jobs = mutableListOf<Job>()

    fun bind(account: Long) {
        // Rebinding the same account does nothing, so repeated monitor calls keep pending state
        // and running jobs.
        if (uid == account) return
        jobs.forEach { it.cancel() }
        jobs.clear()
        uid = account
        // Pending operations are stored per account under this prefix
        owner = if (account > 0) "https://portal.example:$account" else ""
        // Bumping both counters makes results still in flight for the previous account fail their
        // checks.
        generation++
        emoteGeneration++
        mutable.value = TexasUiState(pending = restore("action"), pendingEmote = restore("emote"))
    }

    /**
     * A missing key or any JSON error yields null, so nothing is pending.
     */
    private fun restore(type: String) = runCatching {
        val raw = prefs.getString("$owner.$type", null) ?: return@runCatching null
        JSONObject(raw).let { TexasOperation(it.getString("action"), it.getLong("amount"), it.getLong("roundId"), it.getString("requestKey")) }
    }.getOrNull()

    suspend fun monitor(account: Long) {
        bind(account)
        // With no account (account <= 0 gives a blank owner) this returns at once; the captured
        // scope ends the loop once another account binds.
        val scope = owner.ifBlank { return }
        var tick = 0
        while (coroutineContext.isActive && scope == owner) {
            refresh()
            // tick starts at 0, so leaders load on the first pass and then every 15th pass, about
            // every 30 seconds plus request time.
            if (tick++ % 15 == 0) refreshLeaders()
            var clock: Long
            do {
                val snapshot = mutable.value
                // Example: serverTime 1000, elapsed 50000, elapsedRealtime now 52000 gives 1000 +
                // 52000 - 50000 = 3000; before any snapshot the clock is 0.
                clock = if (serverTime > 0) serverTime + SystemClock.elapsedRealtime() - elapsed else 0L
            } while (!mutable.compareAndSet(snapshot, snapshot.copy(now = clock)))
            delay(2_000L)
        }
    }

    private fun accept(root: JSONObject) {
        // Only responses carrying a "game" key update the table, clear the error and reset now to
        // the snapshot's time.
        if (root.has("game")) parseTexas(root).let { snapshot ->
            serverTime = snapshot.serverTime
            elapsed = SystemClock.elapsedRealtime()
            do {
                val current = mutable.value
            } while (!mutable.compareAndSet(current, current.copy(snapshot = snapshot, error = "", now = snapshot.serverTime)))
        }
    }

    suspend fun refresh() {
        val scope = owner
        val roomGeneration = generation
        val emoteBase = emoteGeneration
        // Overlapping reads each take a new number, so only the latest one may apply its answer.
        val requestSequence = ++readSequence
        runCatching { api.texas() }
            .onSuccess { snapshot ->
                // Drop the answer if the account changed or a newer read or submit started meanwhile
                if (scope != owner || roomGeneration != generation || emoteBase != emoteGeneration || requestSequence != readSequence) return
                serverTime = snapshot.serverTime
                elapsed = SystemClock.elapsedRealtime()
                do {
                    val current = mutable.value
                } while (!mutable.compareAndSet(current, current.copy(snapshot = snapshot, error = "")))
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation and non-Exception throwables propagate; other failures only set the
                // error text, and only for the same account.
                if (error !is Exception) throw error
                if (scope == owner) do {
                    val current = mutable.value
                } while (!mutable.compareAndSet(current, current.copy(error = "牌桌同步失败，请重试")))
            }
    }

    suspend fun refreshLeaders() {
        val scope = owner
        runCatching { api.texasLeaders() }
            .onSuccess { payload ->
                val board = payload.optJSONObject("leaderboards")?.optJSONObject("texas")
                // board may be null when either key is absent, and it is stored as null.
                if (scope == owner) do {
                    val current = mutable.value
                } while (!mutable.compareAndSet(current, current.copy(leaders = board, leaderError = "")))
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                if (error !is Exception) throw error
                if (scope == owner) do {
                    val current = mutable.value
                } while (!mutable.compareAndSet(current, current.copy(leaderError = "排行榜加载失败，请刷新重试")))
            }
    }

    fun refreshNow() {
        // Kept in jobs so bind and unbind cancel it.
        jobs.add(viewModelScope.launch {
            refresh()
            refreshLeaders()
        })
    }

    fun submit(action: String, amount: Long = 0, refreshWallet: () -> Unit = {}) {
        val emote = action.startsWith("emote:")
        val current = state.value
        // Actions and emotes have separate busy flags, so one kind can run while the other is in
        // flight.
        if (uid <= 0 || if (emote) current.emoteBusy else current.busy) return
        val retry = if (emote) current.pendingEmote else current.pending
        // While an operation is pending, only the same action is accepted, and it resends the
        // stored amount, round and request key, not the new arguments.
        if (retry != null && retry.action != action) return
        val game = current.snapshot?.game ?: return
        // A new action must be offered in actionMeta, or be "create" while no round is active.
        if (retry == null && !emote && game.actionMeta.none { it.key == action } && !(action == "create" && !game.active)) return
        // A new emote needs the player to be joined and the emote to be listed for the table.
        if (retry == null && emote && !(game.selfJoined && game.emotes.any { "emote:${it.key}" == action })) return
        var operation = retry ?: TexasOperation(action, amount, game.roundId, UUID.randomUUID().toString())
        val scope = owner
        val account = uid
        val type = if (emote) "emote" else "action"
        // Persist the operation first so it can be retried with the same request key
        if (!prefs.edit().putString("$scope.$type", operation.body().toString()).commit()) {
            do {
                val latest = mutable.value
            } while (!mutable.compareAndSet(latest, latest.copy(message = "无法保存操作，请检查设备空间")))
            return
        }
        // The bump makes any refresh already in flight drop its now older answer.
        if (emote) emoteGeneration++ else generation++
        val stateGeneration = generation
        val emoteBase = emoteGeneration
        do {
            val latest = mutable.value
        } while (!mutable.compareAndSet(latest, if (emote) latest.copy(pendingEmote = operation, emoteBusy = true) else latest.copy(pending = operation, busy = true)))
        jobs.add(viewModelScope.launch {
            try {
                val freshSession = api.session()
                // If the session now belongs to another account or the view model rebound, the
                // send is abandoned; finally still runs.
                if (freshSession.account.hdskyUid != account || scope != owner) return@launch
                val response = api.texasAction(operation)
                if (scope != owner) return@launch
                // The returned table is applied only if no later submit of either kind or rebind
                // happened since.
                if (stateGeneration == generation && emoteBase == emoteGeneration) accept(response)
                val result = response.optJSONObject("result")
                // While the server reports processing, the stored operation is kept so the same
                // request key can be resent.
                val processing = result?.optBoolean("processing") == true
                if (!processing) clear(type)
                val message = if (processing) "操作结果待确认，请查询后确认原操作" else result?.optString("message").orEmpty().ifBlank { "操作已提交" }
                do {
                    val latest = mutable.value
                } while (!mutable.compareAndSet(latest, if (emote) latest.copy(emoteMessage = message) else latest.copy(message = message)))
                if (!processing && !emote) {
                    refreshWallet()
                }
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (scope == owner) {
                    // Rejected requests are dropped; anything else stays pending for a retry
                    val reject = error is PortalApiException && error.statusCode in setOf(400, 403, 404, 409, 429)
                    if (reject) clear(type)
                    val message = if (reject) error.message.orEmpty() else "操作结果待确认，请查询后重试原操作"
                    do {
                        val latest = mutable.value
                    } while (!mutable.compareAndSet(latest, if (emote) latest.copy(emoteMessage = message) else latest.copy(message = message)))
                }
            } finally {
                // Clears the busy flag on every path, including early returns, unless the account
                // changed.
                if (scope == owner) do {
                    val latest = mutable.value
                } while (!mutable.compareAndSet(latest, if (emote) latest.copy(emoteBusy = false) else latest.copy(busy = false)))
            }
        })
    }

    /**
     * With owner blank, monitor's loop ends at its next check and submit returns early.
     */
    fun unbind() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        uid = 0L
        owner = ""
        generation++
        emoteGeneration++
    }

    /** Sends an action the table offers (join, leave, begin, bets). */
    fun perform(action: GameAction, roundId: Long, refreshWallet: () -> Unit = {}) =
        submit(action.key, action.amount, refreshWallet)

    /** Creates a round with the typed buy-in; text that is not a number sends 0. */
    fun start(roundId: Long, amountText: String, refreshWallet: () -> Unit = {}) =
        submit("create", amountText.filter(Char::isDigit).toLongOrNull() ?: 0L, refreshWallet)

    /** Gives up a pending operation (its result stays unknown). */
    fun cancel(operation: TexasOperation, refreshWallet: () -> Unit = {}) {
        // Only the stored copy and pending field are cleared; a running send keeps going.
        clear(if (operation.action.startsWith("emote:")) "emote" else "action")
        refreshWallet()
    }

    private fun clear(type: String) {
        // The key uses the current owner; submit reaches this only after checking that owner is
        // unchanged.
        prefs.edit().remove("$owner.$type").commit()
        do {
            val latest = mutable.value
        } while (!mutable.compareAndSet(latest, if (type == "emote") latest.copy(pendingEmote = null) else latest.copy(pending = null)))
    }
}
