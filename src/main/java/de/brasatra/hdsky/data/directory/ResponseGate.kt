/*
 * Captures a context, coordinator and owner so that calling it with no arguments forwards them to
 * DirectorySyncCoordinator.gate.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class ResponseGate(private val contextJob: CoroutineContext, private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession) : () -> Unit { override fun invoke() { DirectorySyncCoordinator.gate(contextJob, coordinator, owner) } }
