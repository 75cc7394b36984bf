package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.FeedResumeCard
import de.brasatra.hdsky.data.external.FeedUpdate
import de.brasatra.hdsky.data.external.ServerFeed
import de.brasatra.hdsky.data.external.buildFeedResume
import de.brasatra.hdsky.data.external.buildFeedUpdates

internal suspend fun buildFeedRows(
    feeds: List<ServerFeed>,
): Triple<List<FeedResumeCard>, List<FeedUpdate>, List<FeedUpdate>> {
    // Resume entries from every server are pooled into one list before building the resume cards.
    val resume = buildFeedResume(feeds.flatMap { it.resume })
    // Triple order is resume, then updates built with false, then with true.
    return Triple(resume, buildFeedUpdates(feeds, false), buildFeedUpdates(feeds, true))
}
