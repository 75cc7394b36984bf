package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs view-model actions: launch shows the loading flag while the action runs; both forms clear it
 * afterwards and turn a failure into the error text of the state after handing it to onFailure.
 */
internal class EmbyActionRunner(
    private val scope: CoroutineScope,
    private val updateState: ((EmbyUiState) -> EmbyUiState) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    fun launch(block: suspend () -> Unit): Job = scope.launch {
        updateState { it.copy(loading = true, error = null) }
        run(block)
    }

    suspend fun run(block: suspend () -> Unit) {
        try {
            block()
            updateState { it.copy(loading = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onFailure(error)
            updateState { it.copy(loading = false, error = error.message ?: "操作失败，请重试") }
        }
    }
}
