/*
 * Resets the shared lottery state whenever an emitted account maps to a different owner. Bumping
 * the revision and cancelling the four store jobs keeps earlier work from writing into the new
 * owner's state. The pending action and flags are then reloaded from preferences under
 * owner-prefixed keys. Commands and a background refresh start only for a non-blank owner.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.Account
import de.brasatra.hdsky.model.lotteryOwner
import de.brasatra.hdsky.ui.LotteryStore.actionJob
import de.brasatra.hdsky.ui.LotteryStore.commandJob
import de.brasatra.hdsky.ui.LotteryStore.commands
import de.brasatra.hdsky.ui.LotteryStore.createJob
import de.brasatra.hdsky.ui.LotteryStore.detailJob
import de.brasatra.hdsky.ui.LotteryStore.mutable
import de.brasatra.hdsky.ui.LotteryStore.prefs
import de.brasatra.hdsky.ui.LotteryStore.refresh
import de.brasatra.hdsky.ui.LotteryStore.revision

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class LotteryAccountCollector(
    private val launchScope: CoroutineScope,
) : FlowCollector<Account?> {
    override suspend fun emit(value: Account?) {
        val owner = lotteryOwner(value)
        // An unchanged owner leaves the state and any running jobs untouched.
        if (owner == LotteryStore.state.value.owner) return
        revision++
        actionJob?.cancel()
        createJob?.cancel()
        detailJob?.cancel()
        commandJob?.cancel()
        // Malformed JSON yields null, and a missing or blank key also means no pending action.
        val pending = runCatching { JSONObject(prefs.getString("$owner.pending", "{}")!!) }.getOrNull()?.let {
            it.optString("key").takeIf { key -> key.isNotBlank() }?.let { key ->
                LotteryPending(it.optLong("id"), it.optString("action"), key)
            }
        }
        mutable.value = LotteryState(
            owner = owner,
            collapsed = prefs.getBoolean("collapsed", false),
            pending = pending,
            createPending = owner.isNotBlank() && prefs.contains("$owner.create"),
            entryHidden = prefs.getBoolean("$owner.entryHidden", false),
        )
        if (owner.isNotBlank()) {
            commands()
            LotteryStore.scope.launch { refresh() }
        }
    }
}
