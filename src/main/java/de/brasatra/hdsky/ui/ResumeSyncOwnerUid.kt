/*
 * Supplies the session store's owner uid as a Long on each call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbySessionStore

internal class ResumeSyncOwnerUid(
    private val store: EmbySessionStore
) : () -> Long {
    override fun invoke(): Long = store.ownerUid()
}
