package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle
import java.util.concurrent.CancellationException

// Turns personal viewing on for the title; success bumps the generation
// counter, failure is shown as an error message.
internal suspend fun externalPersonalEnable(
    viewing: ExternalViewing, uid: Long, title: ServerTitle,
    generation: MutableIntState, error: MutableState<String>
) { try { viewing.personal(uid, title, true); generation.intValue++ } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { error.value = externalError(failure) } }
