/*
 * Restores the saved create form for the given owner by reading the sealed JSON stored under the
 * owner's create key, decrypting it through the journal and passing the values to
 * LotteryStore.form.
 */
package de.brasatra.hdsky.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class LotteryStoreRecoverCreate(
    private val owner: String,
    private val token: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val sealed = JSONObject(LotteryStore.prefs.getString("$owner.create", "{}")!!)
            val values = LotteryStore.journal.decrypt(owner, sealed)
            // The hash field is dropped before the values are submitted.
            values.remove("hash")
            LotteryStore.form("create", values)
            // Results of an outdated revision are dropped.
            if (token == LotteryStore.revision)
                LotteryStore.mutable.update { state -> state.copy(message = "已确认上次发布结果，请查看发布记录") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the exception message is shown, or a fallback text when it has none,
            // again only for the current revision.
            if (token == LotteryStore.revision)
                LotteryStore.mutable.update { state ->
                    state.copy(message = error.message ?: "发布结果仍待确认，请稍后重试")
                }
        }
    }
}
