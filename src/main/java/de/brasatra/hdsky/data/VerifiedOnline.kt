/*
 * Gets the session's hybrid scope by delegating straight to the API's verification call.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

internal suspend fun EmbyHybridRepository.verifiedOnline(session: EmbySession): HybridScope = api.verifyHybridScope(session)
