/*
 * Groups a primary resume entry with alternate entries shown under one card.
 */
package de.brasatra.hdsky.data.external

data class FeedResumeCard(
    val primary: FeedResume,
    val alternates: List<FeedResume>,
)
