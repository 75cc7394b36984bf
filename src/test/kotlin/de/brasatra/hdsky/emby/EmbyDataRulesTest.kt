/*
 * Checks the Emby data layer's rules and API calls against a local EmbyStub server, which each
 * test instance starts and closes after the test. Each test logs in through EmbyApi.authenticate,
 * fetches library items or details, and hands them to the grouping, sorting, filtering, merging
 * and season helpers. The expected values therefore follow the items the stub serves: lib-movies
 * holds 盗梦空间, 星际穿越 and 千与千寻, and lib-uhd holds a second 星际穿越 and 阿凡达. The route test also writes
 * to the app's emby_preferences shared preferences.
 */
package de.brasatra.hdsky.emby

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyApiException
import de.brasatra.hdsky.data.EmbyRouteStore
import de.brasatra.hdsky.data.EmbyRouteTester
import de.brasatra.hdsky.data.classifiedDetails
import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.data.mediaVersionLabel
import de.brasatra.hdsky.data.mergeEmbyResumeDates
import de.brasatra.hdsky.data.normalizedSeason
import de.brasatra.hdsky.data.EmbyResumeDate
import de.brasatra.hdsky.data.orderedMediaVersions
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyRoute
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.stubs.EmbyStub
import de.brasatra.hdsky.ui.filterEmbyItems
import de.brasatra.hdsky.ui.sortEmbyItems
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's rules, run against the Emby stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmbyDataRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and items added
     * by one test never reach another.
     */
    private val emby = EmbyStub().start()
    private val api = EmbyApi()

    @After
    fun close() = emby.close()

    /**
     * Blocking wrapper around authenticate. The defaults are the stub's alice account, and a
     * refused login comes back as a thrown EmbyApiException.
     */
    private fun login(user: String = "alice", password: String = "secret") = runBlocking { api.authenticate(emby.url, user, password) }

    @Test
    fun loginReadsTheUserAndWrongPasswordGivesTheServerMessage() {
        val session = login()
        // The session carries the id the server holds for alice and the URL it was opened with.
        assertEquals(emby.user("alice").id, session.userId)
        assertEquals(emby.url, session.serverUrl)
        try {
            login(password = "wrong")
            fail("wrong password accepted")
        } catch (error: EmbyApiException) {
            // On wrong credentials, the 401 status and the server's own message text both reach
            // the exception unchanged.
            assertEquals(401, error.statusCode)
            assertEquals("Invalid username or password entered.", error.message)
        }
        // bob may not read Library/VirtualFolders (403) and sees two libraries only.
        assertEquals(listOf("剧集", "电影"), runBlocking { api.libraries(login("bob", "bob-pass")) }.map { it.name }.sorted())
    }

    @Test
    fun libraryItemsArePagedUntilTheTotalIsReached() {
        // These 450 movies come on top of the 3 that lib-movies already holds, which gives the 453
        // expected below.
        repeat(450) { index ->
            emby.add(EmbyStub.Item(JSONObject().put("Id", "bulk-$index").put("Name", "Bulk $index").put("Type", "Movie")
                .put("ParentId", "lib-movies").put("_library", "lib-movies").put("MediaType", "Video")))
        }
        val session = login()
        val items = runBlocking { api.libraryItems(session, "lib-movies") }
        assertEquals(453, items.size)
        // Collects the StartIndex of each request for lib-movies. The list 0, 200, 400 shows pages
        // of 200 items, and the absence of a fourth start shows that paging stops once 400 + 53
        // reaches the total of 453.
        val starts = emby.requests.filter { it.contains("ParentId=lib-movies") && it.contains("StartIndex=") }
            .map { Regex("StartIndex=(\\d+)").find(it)!!.groupValues[1].toInt() }
        assertEquals(listOf(0, 200, 400), starts)
    }

    @Test
    fun sortingAndFiltersFollowTheModeAndFlags() {
        val session = login()
        // Both movie libraries together give five items, two of which are versions of 星际穿越.
        val movies = runBlocking { api.libraryItems(session, "lib-movies") + api.libraryItems(session, "lib-uhd") }
        assertEquals(listOf("盗梦空间", "星际穿越", "星际穿越", "阿凡达", "千与千寻").sorted(), movies.map { it.name }.sorted())
        assertEquals("星际穿越", sortEmbyItems(movies, EmbySortMode.RECENT).first().name)
        // YEAR sorts by descending year, and both 星际穿越 versions share 2014.
        assertEquals(listOf(2014, 2014, 2010, 2009, 2001), sortEmbyItems(movies, EmbySortMode.YEAR).map { it.year })
        // Only the two lib-uhd items pass the HDR filter, and for this data the 4K filter selects
        // exactly the same list.
        assertEquals(setOf("movie-interstellar-uhd", "movie-avatar"), filterEmbyItems(movies, EmbyLibraryFilter(hdrOnly = true)).map { it.id }.toSet())
        assertEquals(filterEmbyItems(movies, EmbyLibraryFilter(hdrOnly = true)), filterEmbyItems(movies, EmbyLibraryFilter(ultraHdOnly = true)))
        // The marks go to the server, and the items are then fetched again, so the filters read
        // the server's user data and not local state.
        runBlocking {
            api.setFavorite(session, "movie-inception", true)
            api.setPlayed(session, "movie-spirited", true)
        }
        val marked = runBlocking { api.libraryItems(session, "lib-movies") }
        assertEquals(listOf("movie-inception"), filterEmbyItems(marked, EmbyLibraryFilter(favoritesOnly = true)).map { it.id })
        assertTrue(filterEmbyItems(marked, EmbyLibraryFilter(unwatchedOnly = true)).none { it.id == "movie-spirited" })
        // The played mark is also checked in the stub's own user data for alice.
        assertTrue(emby.data(session.userId, "movie-spirited").played)
    }

    @Test
    fun versionsOfOneWorkAcrossLibrariesAreGroupedBestFirst() {
        val session = login()
        val movies = runBlocking { api.libraryItems(session, "lib-movies") + api.libraryItems(session, "lib-uhd") }
        // Grouping merges items of one work across libraries, so 5 items become 4 entries.
        val grouped = groupMediaVersions(movies)
        assertEquals(4, grouped.size)
        val interstellar = grouped.single { it.name == "星际穿越" }
        assertEquals(setOf("movie-interstellar", "movie-interstellar-uhd"), interstellar.versions.map { it.id }.toSet())
        // The 4K version represents the group and leads the ordered versions.
        assertEquals("movie-interstellar-uhd", interstellar.id)
        val ordered = orderedMediaVersions(interstellar.versions)
        assertEquals(listOf("movie-interstellar-uhd", "movie-interstellar"), ordered.map { it.id })
        // The label of the best version names its 4K resolution.
        assertTrue(mediaVersionLabel(ordered.first()).contains("4K"))
    }

    @Test
    fun routesAreNormalisedSplitAndTestedAgainstTheServer() {
        // These are real shared preferences from the Robolectric application, in the same file
        // that EmbyJobsTest clears to act as a new device.
        val preferences = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("emby_preferences", 0)
        val store = EmbyRouteStore(preferences)
        val routes = store.upsertMany(emptyList(), "", "${emby.url}/ , http://127.0.0.1:9\n127.0.0.1:9")
        assertEquals(listOf(emby.url, "http://127.0.0.1:9"), routes.map { it.url })
        // load returns the same list, which shows that upsertMany persisted it.
        assertEquals(routes, store.load())
        val session = login()
        val tester = EmbyRouteTester()
        // A reachable route reports a latency of at least 1 ms. Testing the route named dead makes
        // test throw, which runCatching records as a failure.
        assertTrue(runBlocking { tester.test(session, routes[0]) }.latencyMs >= 1)
        assertTrue(runCatching { runBlocking { tester.test(session, EmbyRoute("dead", "dead", "http://127.0.0.1:9")) } }.isFailure)
    }

    @Test
    fun resumeDatesAreTakenFromThePortalOnlyForTheSamePositionAndLater() {
        val item = runBlocking { api.itemDetails(login(), "movie-inception") }
        val local = listOf(
            EmbyHistoryEntry(item, positionMs = 60_000, durationMs = 600_000, lastPlayedAt = 1_000),
            EmbyHistoryEntry(item.copy(id = "other"), positionMs = 30_000, durationMs = 600_000, lastPlayedAt = 2_000),
        )
        // Portal dates replace local ones only when the position matches and the portal date is
        // later. For movie-inception, 60_000 equals 60_000 and 5_000 is after 1_000, so 5_000 is
        // taken. For other, 31_000 differs from 30_000, so its local 2_000 stays.
        val merged = mergeEmbyResumeDates(
            local,
            mapOf("movie-inception" to EmbyResumeDate("movie-inception", 60_000, 5_000), "other" to EmbyResumeDate("other", 31_000, 9_000)),
        )
        assertEquals(listOf("movie-inception" to 5_000L, "other" to 2_000L), merged.map { it.item.id to it.lastPlayedAt })
    }

    @Test
    fun classifiedEpisodesKeepEverySeasonOfTheShow() {
        // All episodes share one catalogWorkKey, and their titles are the file names that carry
        // S01 and S02 markers.
        fun episode(id: String, file: String) = EmbyMediaItem(id, file, "Video", path = "/tv/$file", catalogWorkKey = "work-show")
        // One episode is passed as the item and two as its siblings, and the seasons of all three
        // appear: 1 and 2, matching their file names.
        val details = classifiedDetails(episode("a", "Show.Name.S01E01.mkv"), listOf(episode("b", "Show.Name.S01E02.mkv"), episode("c", "Show.Name.S02E01.mkv")))
        assertEquals(listOf(1, 2), details!!.seasons.map { it.indexNumber })
        // A season indexed by a year takes its number from the Han season marker of its paths.
        val yearSeason = EmbySeason("y", "2019", 2019, episodes = listOf(episode("d", "剧名 第2季第1集.mkv")))
        assertEquals(2, normalizedSeason(yearSeason).indexNumber)
    }
}
