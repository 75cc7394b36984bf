/*
 * Keys an update row entry by its primary item's key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.FeedUpdate

internal object UpdateRowKey : (FeedUpdate) -> Any {
    override fun invoke(update: FeedUpdate): Any = update.primary.key
}
