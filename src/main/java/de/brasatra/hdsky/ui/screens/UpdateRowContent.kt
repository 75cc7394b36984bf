package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

import de.brasatra.hdsky.data.external.FeedUpdate

/**
 * Card for one entry of an update row: season and episode line, then the server label
 * with the number of further servers carrying it.
 */
internal class UpdateRowContent(
    private val items: List<FeedUpdate>,
    private val feed: MultiEmbyFeed,
    private val play: Boolean,
) {
    @Composable
    operator fun invoke(index: Int) {
        val update = this@UpdateRowContent.items[index];
        val rep = update.primary;
        val media = rep.item;
        // Example: season 2, episode 5 with 3 chapters gives "第 2 季 · 第 5 集 · 3 集更新"; with one
        // chapter the suffix is dropped.
        val episode = "第 " + media.parentIndexNumber + " 季 · 第 " + media.indexNumber + " 集" + (if (update.chapters > 1) " · " + update.chapters + " 集更新" else "");
        // Example: 3 servers with label "A" gives "A +2"; a single server shows the label alone.
        val sublabel = rep.server.label + (if (update.servers > 1) " +" + (update.servers - 1) else "");
        FeedCard(
            feed = this@UpdateRowContent.feed,
            item = rep,
            subtitle = episode,
            label = sublabel,
            open = FeedOpenAction(this@UpdateRowContent.feed, rep, this@UpdateRowContent.play),
        )
    }
}
