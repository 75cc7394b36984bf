/*
 * Function object that, when invoked, opens its stored item through the feed with its play flag
 * and false.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.FeedItem

internal class FeedOpenAction(
    private val feed: MultiEmbyFeed,
    private val source: FeedItem,
    private val play: Boolean,
) : () -> Unit {
    override fun invoke() {
        feed.open(this@FeedOpenAction.source, this@FeedOpenAction.play, false)
    }
}
