/*
 * Reports rejection to the coordinator only while the owner is still its current session.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession

internal class RejectionCheck(private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession) { suspend operator fun invoke() { if (coordinator.session() == owner) coordinator.rejected(owner) } }
