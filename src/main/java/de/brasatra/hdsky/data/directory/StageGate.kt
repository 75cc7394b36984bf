/*
 * Callback that RecordHandler passes to database.stage; each invocation forwards its context,
 * coordinator and owner to DirectorySyncCoordinator.gate.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class StageGate(private val contextJob: CoroutineContext, private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession) : () -> Unit { override fun invoke() { DirectorySyncCoordinator.gate(contextJob, coordinator, owner) } }
