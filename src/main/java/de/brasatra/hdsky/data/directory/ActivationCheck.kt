package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession

// Notifies activation only if the sync changed something and the owner is still the current, active and idle session.
internal class ActivationCheck(private val changed: Boolean, private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession) { suspend operator fun invoke() { if (changed && coordinator.session() == owner && coordinator.repository.active(owner) && coordinator.idle()) coordinator.activated(owner) } }
