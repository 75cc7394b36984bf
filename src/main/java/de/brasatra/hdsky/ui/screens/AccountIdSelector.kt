/*
 * Returns an account's id as Any, such as a list-item key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount

internal object AccountIdSelector : (ExternalEmbyAccount) -> Any {
    override fun invoke(row: ExternalEmbyAccount): Any = row.id
}
