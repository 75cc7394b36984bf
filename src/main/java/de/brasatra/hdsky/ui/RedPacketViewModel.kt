/*
 * Polls red packets for one bound account and runs claims that can be retried with the same key
 * after an unconfirmed outcome. Binding an account loads any saved pending claim, and the monitor
 * loop refreshes the list, the estimated server time and the opened packet's detail every 2 s. A
 * claim saves its packet id and key to preferences before the request, and only a settled result
 * or a settled poll clears that record. Poll and claim requests share one mutex, and each compares
 * the captured owner after a suspension so results for a previously bound account are dropped.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.claimRedPacket
import de.brasatra.hdsky.data.redPackets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class RedPacketViewModel(app: Application) : AndroidViewModel(app) {
    private val api = PortalApi(app)
    private val prefs = app.getSharedPreferences("chat_red_packets", 0)
    private val mutable = MutableStateFlow(RedPacketState())
    val state: StateFlow<RedPacketState> = mutable.asStateFlow()
    private val mutex = Mutex()
    private var operation: Job? = null
    /**
     * Bound account; values of zero or below give a blank owner, which stops monitor and claim.
     */
    private var uid = 0L
    private var owner = ""
    /**
     * Idempotency key of the saved pending claim, or empty when there is none.
     */
    private var pendingKey = ""
    private var serverTime = 0L
    /**
     * elapsedRealtime reading taken when serverTime arrived, used by now() to extrapolate.
     */
    private var elapsed = 0L

    fun bind(accountUid: Long) {
        if (uid == accountUid) return
        // A claim still running for the old account is cancelled so it cannot write into the new
        // account's state.
        operation?.cancel()
        uid = accountUid
        owner = if (accountUid > 0) "https://portal.example:$accountUid" else ""
        val saved = runCatching {
            JSONObject(prefs.getString("$owner.pending", "{}")!!)
        }.getOrNull()
        pendingKey = saved?.optString("key").orEmpty()
        val packet = saved?.optLong("id") ?: 0L
        mutable.value = RedPacketState(pending = packet)
        // With serverTime zero, now() returns Long.MAX_VALUE, so no fresh claim can start until
        // the first poll succeeds.
        serverTime = 0
    }

    suspend fun monitor(accountUid: Long) {
        bind(accountUid)
        val identity = owner
        if (identity.isBlank()) return
        var verified = false
        // The loop also ends when bind switches owner, which makes a stale monitor return on its
        // own.
        while (coroutineContext.isActive && identity == owner) {
            try {
                mutex.withLock {
                    if (!verified) {
                        // The session is checked only once per loop, so a session for a different
                        // account ends polling instead of showing that account's packets.
                        if (api.session().account.hdskyUid != accountUid) return
                        if (identity != owner) return
                        verified = true
                    }
                    val packets = api.redPackets()
                    if (identity != owner) return
                    serverTime = packets.serverTime
                    elapsed = SystemClock.elapsedRealtime()
                    mutable.update { it.copy(packets = packets.packets) }
                    // An opened packet takes priority; otherwise a saved pending claim is watched
                    // so that it can be settled.
                    val watched = state.value.selected.takeIf { it > 0 } ?: state.value.pending
                    if (watched > 0) {
                        val result = api.redPackets(watched)
                        if (identity != owner) return
                        // A pending claim is settled once the packet is claimed or no longer active.
                        if (watched == state.value.pending) {
                            if (result.packet?.claimed == true || result.packet?.status != "active") {
                                clearPending(identity)
                            }
                        }
                        if (watched == state.value.selected) {
                            mutable.update { it.copy(detail = result.packet) }
                        }
                    }
                    // Synced is only set after the list and any detail have loaded, and claim
                    // refuses to run until then.
                    mutable.update { it.copy(synced = true) }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (identity == owner) {
                    mutable.update { it.copy(synced = false) }
                }
            }
            delay(2_000)
        }
    }

    fun open(id: Long) {
        // Clearing synced keeps claim blocked until the next poll has loaded this packet's detail.
        mutable.update { it.copy(selected = id, detail = null, synced = false, message = "") }
    }

    fun dismiss() {
        mutable.update { it.copy(selected = 0, detail = null, message = "") }
    }

    fun claim(refreshWallet: () -> Unit) {
        val value = state.value
        if (value.busy || !value.synced || owner.isBlank()) return
        val hasPendingClaim = value.pending > 0
        val target = when {
            hasPendingClaim -> value.pending
            // A fresh claim needs a claimable detail whose expiry is still ahead of the estimated
            // server time.
            value.detail?.canClaim == true && value.detail.expiresAt > now() -> value.detail.id
            else -> return
        }
        // A claim only runs from the opened packet, so a pending claim for another packet must be
        // opened first.
        if (target != value.selected) return
        val identity = owner
        val account = uid
        val key = if (hasPendingClaim) pendingKey else UUID.randomUUID().toString()
        // Saved before the request so an unconfirmed claim can be retried with the same key.
        val saved = JSONObject().put("id", target).put("key", key).toString()
        if (!prefs.edit().putString("$identity.pending", saved).commit()) {
            mutable.update { it.copy(message = "无法保存操作记录，请检查设备空间") }
            return
        }
        pendingKey = key
        mutable.update { it.copy(busy = true, message = "领取中…", pending = target) }
        operation = viewModelScope.launch {
            try {
                mutex.withLock {
                    // The lock keeps this request from interleaving with a poll, and the account
                    // is checked again inside it.
                    if (api.session().account.hdskyUid != account || identity != owner) return@launch
                    val result = api.claimRedPacket(target, key)
                    if (identity != owner) return@launch
                    // A processing result keeps the pending record so later polls or a retry with
                    // the same key can settle it.
                    if (result.code != "processing") clearPending(identity)
                    mutable.update { it.copy(detail = result.packet, message = result.message) }
                    refreshWallet()
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (identity == owner) {
                    // The pending record and key stay saved because the server may have applied
                    // the claim.
                    mutable.update { it.copy(message = "结果待确认，请稍后查询或使用同一编号确认领取") }
                }
            } finally {
                if (identity == owner) mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Estimates server time by adding elapsed milliseconds: serverTime 1_000_000 read at elapsed
     * 500, now elapsed 2_500, gives 1_002_000.
     */
    fun now() =
        if (serverTime > 0) serverTime + SystemClock.elapsedRealtime() - elapsed else Long.MAX_VALUE

    private fun clearPending(identity: String) {
        // Removal is keyed by the captured identity, so it touches only the account the claim or
        // poll started for.
        prefs.edit().remove("$identity.pending").commit()
        pendingKey = ""
        mutable.update { it.copy(pending = 0) }
    }

    private var loop: Job? = null
    private var lastPing = 0L

    /**
     * Keeps the poll loop ([monitor]) running for the bound account. It ends by itself 20 s after
     * the last [ping], so a stopped screen stops polling.
     */
    fun refresh() {
        ping()
        // Only one loop runs at a time, and no loop starts without a bound account.
        if (loop?.isActive == true || uid <= 0) return
        val account = uid
        loop = viewModelScope.launch {
            val poll = launch { monitor(account) }
            // The watchdog checks once a second, so polling stops between 20 and 21 s after the
            // last ping.
            while (poll.isActive && SystemClock.elapsedRealtime() - lastPing < 20_000) delay(1_000)
            poll.cancel()
        }
    }

    fun ping() {
        lastPing = SystemClock.elapsedRealtime()
    }

    fun unbind() {
        // Only the poll loop is cancelled; a claim already in flight keeps running.
        loop?.cancel()
        loop = null
    }
}
