/*
 * Holds the same three values as its sibling gate class and forwards them unchanged to gate on
 * each invocation.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class DetailsGateSecond(
    private val job: CoroutineContext,
    private val repository: EmbyHybridRepository,
    private val session: EmbySession,
) : () -> Unit {
    override fun invoke() = gate(job, repository, session)
}
