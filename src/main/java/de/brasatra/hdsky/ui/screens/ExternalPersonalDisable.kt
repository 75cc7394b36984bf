/*
 * Switches personal viewing off for a title; success increments the shared generation counter, and
 * any failure is written to the error state as a message.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown first so the coroutine still stops instead of showing cancellation as
 * an error.
 */
internal suspend fun externalPersonalDisable(
    viewing: ExternalViewing, uid: Long, title: ServerTitle,
    generation: MutableIntState, error: MutableState<String>
) { try { viewing.personal(uid, title, false); generation.intValue++ } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { error.value = externalError(failure) } }
