/*
 * Function object that maps each AvatarChoice to its id.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.AvatarChoice

internal object AvatarIdSelector : (AvatarChoice) -> Any? {
    override fun invoke(it: AvatarChoice): Any? = it.id
}
