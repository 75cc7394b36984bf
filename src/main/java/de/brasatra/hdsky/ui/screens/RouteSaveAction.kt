/*
 * Commits the route form either synchronously through the view model or in a coroutine through
 * validation and the external store, sharing the editor, name and url states with the label and
 * reset actions.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.ui.EmbyViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * “保存/添加”动作。
 *
 * **内置（`builtIn`）**：直接交给 [internalModel] 添加或修改，同步执行即可。
 * **第三方**：要先验证路由（见 [ExternalViewing.validateRoute]）再持久化，所以放进协程。
 * 开始时清掉旧错误并起 [busy]，结束时 [busy] 复位（含异常，协程取消除外）。
 */
internal class RouteSaveAction(
    private val builtIn: Boolean,
    private val internalModel: EmbyViewModel,
    private val server: ExternalEmbyAccount?,
    private val scope: CoroutineScope,
    private val editor: MutableState<EmbyRoute?>,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val viewing: ExternalViewing,
    private val uid: Long,
    private val store: ExternalRouteStore,
) : () -> Unit {
    override fun invoke() {
        if (builtIn) {
            // A null editor means add; otherwise the selected route's id is passed so the edit
            // targets that entry.
            if (editor.value == null) internalModel.addRoute(name.value, url.value) else {
                val route = editor.value!!
                internalModel.editViewingRoute(route.id, name.value, url.value)
            }
            editor.value = null
            name.value = ""
            url.value = ""
            return
        }
        // Without an account a non-built-in save does nothing: busy stays false and no error
        // appears.
        val account = server ?: return
        scope.launch {
            busy.value = true
            error.value = ""
            try {
                // A throw here skips the save and leaves the fields filled for correction.
                viewing.validateRoute(uid, account, url.value)
                // Read after validation suspends, so it reflects the editor at that moment; null
                // when adding.
                val editId = editor.value?.id
                store.save(uid, account, editId, name.value, url.value)
                editor.value = null
                name.value = ""
                url.value = ""
            } catch (e: CancellationException) {
                // Cancellation is rethrown untouched, which also skips the busy reset below.
                throw e
            } catch (e: Exception) { error.value = e.message ?: "保存失败" }
            busy.value = false
        }
    }
}
