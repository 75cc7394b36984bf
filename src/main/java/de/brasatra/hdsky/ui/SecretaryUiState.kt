/*
 * Holds UI state built around a SecretarySnapshot and derives from it the drop active at now,
 * whether a pending vote blocks actions, the pending claim matching a round and button, and
 * whether confirmation is needed.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.SecretaryArchive
import de.brasatra.hdsky.model.SecretaryDrop
import de.brasatra.hdsky.model.SecretaryOperation
import de.brasatra.hdsky.model.SecretarySnapshot

internal data class SecretaryUiState(
    val snapshot: SecretarySnapshot? = null,
    val lastDrop: SecretaryDrop? = null,
    val now: Long = 0L,
    val pendingOperations: List<SecretaryOperation> = emptyList(),
    val submittingKeys: Set<String> = emptySet(),
    val message: String = "",
    val syncError: String = "",
    val archive: SecretaryArchive? = null,
    val loadingArchive: Boolean = false,
    val collapsed: Boolean = false,
) {
    val activeDrop: SecretaryDrop?
        get() = snapshot?.cici?.takeIf { it.active(now) }
    val blocked: Boolean get() = pendingOperations.any { it.kind == "vote" }
    fun pendingClaim(roundId: String, buttonId: String): SecretaryOperation? =
        pendingOperations.firstOrNull {
            it.kind == "claim" && it.activityId == roundId && it.choiceId == buttonId
        }
    val needsConfirmation: Boolean
        get() = pendingOperations.any { it.requestKey !in submittingKeys }
}
