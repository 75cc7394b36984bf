/*
 * Packs a context, coordinator and owner into a no-argument function that forwards them to
 * DirectorySyncCoordinator.gate.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class ManifestGate(private val contextJob: CoroutineContext, private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession) : () -> Unit { override fun invoke() { DirectorySyncCoordinator.gate(contextJob, coordinator, owner) } }
