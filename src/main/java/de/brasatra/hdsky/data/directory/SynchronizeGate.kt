/*
 * Binds a context, coordinator and owner into a no-argument function; every call runs
 * DirectorySyncCoordinator.gate with those same values.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class SynchronizeGate(private val contextJob: CoroutineContext, private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession) : () -> Unit { override fun invoke() { DirectorySyncCoordinator.gate(contextJob, coordinator, owner) } }
