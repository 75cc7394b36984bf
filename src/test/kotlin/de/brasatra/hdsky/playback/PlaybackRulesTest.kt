/*
 * Plain JVM tests, without Robolectric, of the pure functions that choose a playback URL and
 * method, order source variants, step through playback recovery, pick the next episode, read intro
 * and credits markers, and map cache keys and positions to bytes. Each test feeds small literal
 * values and checks the exact result.
 */
package de.brasatra.hdsky.playback

import de.brasatra.hdsky.data.PlaybackSelectionPolicy
import de.brasatra.hdsky.data.policyVariants
import de.brasatra.hdsky.data.rankPlaybackVariants
import de.brasatra.hdsky.data.selectPlaybackUrl
import de.brasatra.hdsky.media.cacheKeyForUrl
import de.brasatra.hdsky.media.playbackPositionBytes
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.ui.nextLogicalEpisode
import de.brasatra.hdsky.ui.nextPlaybackRecovery
import de.brasatra.hdsky.ui.screens.creditsStart
import de.brasatra.hdsky.ui.screens.introRange
import de.brasatra.hdsky.ui.screens.markerLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Source and route selection, recovery steps, next-episode choice and marker handling. */
class PlaybackRulesTest {
    /**
     * The height is derived as width × 9 / 16, so 1920 gives 1080 and 3840 gives 2160.
     */
    private fun variant(id: String, codec: String, width: Int = 1920, bitrate: Int = 0) = EmbyPlaybackVariant(
        url = "http://s/$id", mediaSourceId = id, method = EmbyPlayMethod.DIRECT_PLAY, sourceBitrate = bitrate,
        streams = listOf(EmbyMediaStreamInfo(type = "Video", codec = codec, width = width, height = width * 9 / 16)),
    )

    @Test
    fun directPlayUnlessRecoveryOrServerAsksForDirectStream() {
        // At step 0 with the flag true, the static link stays as direct play. With the flag false,
        // or at step 2, the stream URL is used as direct stream.
        assertEquals("static" to EmbyPlayMethod.DIRECT_PLAY, selectPlaybackUrl(0, true, "static", "stream"))
        assertEquals("stream" to EmbyPlayMethod.DIRECT_STREAM, selectPlaybackUrl(0, false, "static", "stream"))
        assertEquals("stream" to EmbyPlayMethod.DIRECT_STREAM, selectPlaybackUrl(2, true, "static", "stream"))
        // Without a direct stream URL the static link stays, whatever the step.
        assertEquals("static" to EmbyPlayMethod.DIRECT_PLAY, selectPlaybackUrl(2, false, "static", null))
    }

    @Test
    fun variantsWithoutDecoderRankLastAndPolicyReordersByBandwidth() {
        val caps = EmbyDevicePlaybackCapabilities(videoDecoders = setOf("video/avc"))
        // Only avc is decodable, so the hevc variant moves behind the h264 one even though it was
        // listed first.
        val ranked = rankPlaybackVariants(listOf(variant("hevc", "hevc"), variant("avc", "h264")), caps)
        assertEquals(listOf("avc", "hevc"), ranked.map { it.mediaSourceId })
        // The demoted variant carries a note naming the missing codec.
        assertEquals("设备无 hevc 解码器", ranked.last().compatibilityNote)

        // Worked numbers: 70 % of 20 Mbit/s is 14 Mbit/s. That is above the small 8 Mbit/s variant
        // and far below the big 60 Mbit/s one.
        val big = variant("big", "h264", 3840, 60_000_000)
        val small = variant("small", "h264", 1920, 8_000_000)
        // 70 % of a measured 20 Mbit/s leaves room for the small one only.
        assertEquals(listOf("small", "big"), policyVariants(listOf(big, small), PlaybackSelectionPolicy("auto", 20_000_000), false).map { it.mediaSourceId })
        // Data-saver puts the smaller variant first even without a measured bandwidth.
        assertEquals(listOf("small", "big"), policyVariants(listOf(big, small), PlaybackSelectionPolicy("data-saver"), false).map { it.mediaSourceId })
        // An explicit version choice keeps the order.
        assertEquals(listOf("big", "small"), policyVariants(listOf(big, small), PlaybackSelectionPolicy("data-saver"), true).map { it.mediaSourceId })
    }

    @Test
    fun recoveryRetriesDirectPlayThenDirectStreamThenGivesUp() {
        // Each step's successor is one higher, and after step 2 nothing is left.
        assertEquals(1, nextPlaybackRecovery(0)?.step)
        assertEquals(2, nextPlaybackRecovery(1)?.step)
        assertNull(nextPlaybackRecovery(2))
    }

    @Test
    fun nextEpisodeIsTheNextPositionPreferringTheSameSeries() {
        fun ep(id: String, season: Int, number: Int, series: String = "s") =
            EmbyMediaItem(id = id, name = id, type = "Episode", parentIndexNumber = season, indexNumber = number, seriesId = series)
        val seasons = listOf(
            EmbySeason("1", "S1", 1, episodes = listOf(ep("e3", 1, 3), ep("e4-other", 1, 4, "x"), ep("e4", 1, 4))),
            EmbySeason("2", "S2", 2, episodes = listOf(ep("s2e1", 2, 1))),
        )
        assertEquals("e4", nextLogicalEpisode(seasons, "e3")?.id)
        // After a season's last episode comes the next season's first.
        assertEquals("s2e1", nextLogicalEpisode(seasons, "e4")?.id)
        assertNull(nextLogicalEpisode(seasons, "s2e1"))
        // An id absent from the seasons yields no next episode rather than an error.
        assertNull(nextLogicalEpisode(seasons, "missing"))
    }

    @Test
    fun introAndCreditsComeFromChapterMarkers() {
        val source = EmbyPlaybackSource(
            url = "u", playSessionId = "p", mediaSourceId = "m", method = EmbyPlayMethod.DIRECT_PLAY,
            markers = listOf(
                EmbyPlaybackMarker("Chapter", 0, "开场"),
                EmbyPlaybackMarker("IntroStart", 5_000, "Intro"),
                EmbyPlaybackMarker("IntroEnd", 85_000, "Intro end"),
                EmbyPlaybackMarker("CreditsStart", 2_500_000, "Credits"),
            ),
        )
        // Only IntroStart and IntroEnd form the range. The Chapter marker at 0 is ignored.
        assertEquals(5_000L..85_000L, introRange(source))
        assertEquals(2_500_000L, creditsStart(source))
        // CreditsStart gets a fixed label whatever the marker's own name, while a Chapter keeps
        // its name.
        assertEquals("片尾", markerLabel("CreditsStart", "Credits"))
        assertEquals("开场", markerLabel("Chapter", "开场"))
        // An intro end before its start is no intro.
        assertNull(introRange(source.copy(markers = listOf(EmbyPlaybackMarker("IntroStart", 9_000), EmbyPlaybackMarker("IntroEnd", 1_000)))))
    }

    @Test
    fun cacheKeysIgnoreSessionValuesAndPositionsMapToBytes() {
        // Only PlaySessionId and api_key differ, so one file keeps a single cache entry across
        // sessions and tokens.
        assertEquals(
            cacheKeyForUrl("http://h/Videos/1/stream.mkv?Static=true&PlaySessionId=a&api_key=t1"),
            cacheKeyForUrl("http://h/Videos/1/stream.mkv?Static=true&PlaySessionId=b&api_key=t2"),
        )
        // Half of a 1000 MB, 2 h stream, and 60 s at 8 Mbit/s without a size.
        assertEquals(500_000_000L, playbackPositionBytes(3_600_000, 7_200_000, 1_000_000_000, 0))
        // Without a size the bitrate is used: 60 s × 8_000_000 bit/s / 8 = 60_000_000 bytes. With
        // a size, the case above gives 3_600_000 / 7_200_000 × 1_000_000_000 = 500_000_000.
        assertEquals(60_000_000L, playbackPositionBytes(60_000, 0, 0, 8_000_000))
    }
}
