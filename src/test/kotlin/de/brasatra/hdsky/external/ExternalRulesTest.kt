/*
 * Checks the pure rules for external Emby servers with plain JUnit and no Android runtime. It
 * covers how a typed address becomes the stored https address, how the same work is recognised on
 * two servers, which sync step the vault takes from local and remote revisions, and how the resume
 * and following-updates feeds are built. The two fixed accounts are the servers that every feed
 * test spreads its items across. Each test calls the top-level functions directly and asserts the
 * returned value or the thrown error.
 */
package de.brasatra.hdsky.external

import de.brasatra.hdsky.data.external.EmbyVaultSnapshot
import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.FeedItem
import de.brasatra.hdsky.data.external.FeedResume
import de.brasatra.hdsky.data.external.LocalEmbyVault
import de.brasatra.hdsky.data.external.ServerFeed
import de.brasatra.hdsky.data.external.VaultDecision
import de.brasatra.hdsky.data.external.VaultFormatError
import de.brasatra.hdsky.data.external.buildFeedResume
import de.brasatra.hdsky.data.external.buildFeedUpdates
import de.brasatra.hdsky.data.external.decideVaultSync
import de.brasatra.hdsky.data.external.normalizeExternalEmbyAddress
import de.brasatra.hdsky.data.external.sameExternalWork
import de.brasatra.hdsky.data.external.selectServerMatch
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the external servers: address normalising, work matching, vault sync decisions, multi-server feed building. */
class ExternalRulesTest {
    /**
     * The two accounts differ in id, server id, user and address, so items placed on a and on b
     * count as coming from different servers.
     */
    private val a = ExternalEmbyAccount("a", "srv-a", "u1", "https://a.example/emby", "A")
    private val b = ExternalEmbyAccount("b", "srv-b", "u2", "https://b.example/emby", "B")

    @Test
    fun addressesAreForcedToHttpsUnderEmby() {
        // Surrounding spaces are trimmed, and a bare host gets https in front and /emby appended.
        assertEquals("https://media.example/emby", normalizeExternalEmbyAddress(" media.example "))
        assertEquals("https://media.example/media/emby", normalizeExternalEmbyAddress("https://media.example/media/"))
        // A port is kept, and an address already ending in /emby/ loses only its trailing slash,
        // so /emby is not doubled.
        assertEquals("https://media.example:8920/emby", normalizeExternalEmbyAddress("https://media.example:8920/emby/"))
        // Plain http, credentials in the authority and a query string each raise VaultFormatError;
        // none of them is rewritten.
        listOf("http://media.example", "https://user:pw@media.example", "https://media.example/?x=1").forEach {
            assertThrows(VaultFormatError::class.java) { normalizeExternalEmbyAddress(it) }
        }
    }

    @Test
    fun worksMatchByProviderIdsElseByUniqueTitleAndYear() {
        val local = EmbyMediaItem("1", "Interstellar", "Movie", 2014, providerIds = mapOf("imdb" to "tt0816692"))
        // The imdb ids differ only in letter case and the titles differ entirely, yet the assert
        // below treats the two items as the same work.
        val same = EmbyMediaItem("9", "星际穿越", "Movie", 2014, providerIds = mapOf("imdb" to "TT0816692"))
        // The title and year are the same but the imdb id conflicts, so the items do not match.
        val other = EmbyMediaItem("8", "Interstellar", "Movie", 2014, providerIds = mapOf("imdb" to "tt9999999"))
        assertTrue(sameExternalWork(local, same))
        assertFalse(sameExternalWork(local, other))
        // Without shared ids there is no evidence.
        assertFalse(sameExternalWork(local, same.copy(providerIds = emptyMap())))
        // The id match wins over the title-equal item "8", even though "8" comes first in the
        // list.
        assertEquals("9", selectServerMatch(local, listOf(other, same))?.id)
        // Title fallback: same type, year and normalized title, no conflicting id, and only one candidate.
        val plain = EmbyMediaItem("2", "The Matrix: Reloaded", "Movie", 2003)
        // Case and the colon are ignored when titles are compared, so "The Matrix: Reloaded"
        // matches "the matrix reloaded".
        assertEquals("5", selectServerMatch(plain, listOf(EmbyMediaItem("5", "the matrix reloaded", "Movie", 2003)))?.id)
        // Two equal candidates make the title match ambiguous, so the result is null.
        assertNull(selectServerMatch(plain, listOf(EmbyMediaItem("5", "The Matrix Reloaded", "Movie", 2003), EmbyMediaItem("6", "The Matrix Reloaded", "Movie", 2003))))
        // A year of 0 gives no match, even when the candidate's year is 0 as well.
        assertNull(selectServerMatch(plain.copy(year = 0), listOf(EmbyMediaItem("5", "The Matrix Reloaded", "Movie", 0))))
    }

    @Test
    fun vaultSyncDecisions() {
        // snap holds only a and other holds a and b, so the two snapshots differ in content.
        val snap = EmbyVaultSnapshot(accounts = listOf(a))
        val other = EmbyVaultSnapshot(accounts = listOf(a, b))
        // The second argument is the remote revision and the third the remote snapshot; a remote
        // revision 2 behind the local 3 gives ROLLBACK.
        assertEquals(VaultDecision.ROLLBACK, decideVaultSync(LocalEmbyVault(snap, revision = 3), 2, snap))
        // A dirty local vault at the same revision 3 is uploaded.
        assertEquals(VaultDecision.UPLOAD, decideVaultSync(LocalEmbyVault(other, revision = 3, dirty = true), 3, snap))
        // A dirty local vault while the remote has moved to 4 is a conflict.
        assertEquals(VaultDecision.CONFLICT, decideVaultSync(LocalEmbyVault(other, revision = 3, dirty = true), 4, snap))
        // A clean local vault behind a remote whose content differs is restored.
        assertEquals(VaultDecision.RESTORE, decideVaultSync(LocalEmbyVault(snap, revision = 3), 4, other))
        // The remote is ahead but its content is equal, so the new revision is only acknowledged.
        assertEquals(VaultDecision.ACKNOWLEDGE, decideVaultSync(LocalEmbyVault(snap, revision = 3), 4, snap))
        assertEquals(VaultDecision.WAIT, decideVaultSync(LocalEmbyVault(snap, revision = 3), 3, snap))
    }

    @Test
    fun resumeCardsGroupTheSameEpisodeAcrossServers() {
        fun episode(id: String, season: Int, number: Int) =
            EmbyMediaItem(id, "S${season}E$number", "Episode", indexNumber = number, parentIndexNumber = season, seriesName = "Black Mirror", providerIds = mapOf("tvdb" to "t$season$number"))
        // onA and onB are the same episode, S1E2 with the same tvdb id, on servers a and b; onA
        // was played later (200 against 100) and further (600000 against 300000 of 3000000).
        val onA = FeedResume(FeedItem(a, episode("e1", 1, 2)), EmbyHistoryEntry(episode("e1", 1, 2), 600_000, 3_000_000, lastPlayedAt = 200))
        val onB = FeedResume(FeedItem(b, episode("x7", 1, 2)), EmbyHistoryEntry(episode("x7", 1, 2), 300_000, 3_000_000, lastPlayedAt = 100))
        // finished stands at 2990000 of 3000000 and barelyStarted at 5000; neither becomes a card.
        val finished = FeedResume(FeedItem(b, episode("x8", 1, 3)), EmbyHistoryEntry(episode("x8", 1, 3), 2_990_000, 3_000_000, lastPlayedAt = 300))
        val barelyStarted = FeedResume(FeedItem(a, episode("e9", 2, 1)), EmbyHistoryEntry(episode("e9", 2, 1), 5_000, 3_000_000, lastPlayedAt = 400))
        val cards = buildFeedResume(listOf(onB, finished, onA, barelyStarted))
        assertEquals(1, cards.size)
        // onA is the primary even though onB comes first in the input, and onB's item x7 is kept
        // as the alternate.
        assertEquals("e1", cards[0].primary.source.item.id)
        assertEquals(listOf("x7"), cards[0].alternates.map { it.source.item.id })
    }

    @Test
    fun followingUpdatesNeedAFavouriteOrAnEarlierWatchedChapter() {
        val series = EmbyMediaItem("s", "Black Mirror", "Series", providerIds = mapOf("tvdb" to "253463"))
        fun ep(server: ExternalEmbyAccount, id: String, n: Int, added: String, played: Boolean = false) =
            FeedItem(server, EmbyMediaItem(id, "E$n", "Episode", indexNumber = n, parentIndexNumber = 2, dateCreated = added, isPlayed = played), series)
        // Episode 5 of season 2 is new on both servers, and episode 4 was marked watched before
        // either copy was added.
        val newOnA = ep(a, "a5", 5, "2026-12-10T00:00:00Z")
        val newOnB = ep(b, "b5", 5, "2026-12-11T00:00:00Z")
        val watched = ep(a, "a4", 4, "2026-11-01T00:00:00Z", played = true) to java.time.Instant.parse("2026-12-01T00:00:00Z").toEpochMilli()
        val feeds = listOf(ServerFeed(recent = listOf(newOnA), watched = listOf(watched)), ServerFeed(recent = listOf(newOnB)))
        val following = buildFeedUpdates(feeds, true)
        assertEquals(1, following.size)
        // The one update merges both servers' copies and counts a single chapter.
        assertEquals(2, following[0].servers)
        assertEquals(1, following[0].chapters)
        // Watched after the new episode was added: not a new episode for this viewer.
        val late = watched.first to java.time.Instant.parse("2026-12-12T00:00:00Z").toEpochMilli()
        assertTrue(buildFeedUpdates(listOf(ServerFeed(recent = listOf(newOnA), watched = listOf(late))), true).isEmpty())
        // With the flag false, the same feeds, which hold the earlier watched chapter, still give
        // one update.
        assertEquals(1, buildFeedUpdates(feeds, false).size)
    }
}
