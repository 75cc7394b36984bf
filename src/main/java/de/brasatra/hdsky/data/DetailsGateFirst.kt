/*
 * Bundles a coroutine context, repository and session into a no-argument callable that passes all
 * three to gate when invoked.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class DetailsGateFirst(
    private val job: CoroutineContext,
    private val repository: EmbyHybridRepository,
    private val session: EmbySession,
) : () -> Unit {
    override fun invoke() = gate(job, repository, session)
}
