/*
 * A shared session callback that ignores its argument and does nothing.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

internal object OnRejected : (EmbySession) -> Unit {
    override fun invoke(it: EmbySession) = Unit
}
