/*
 * Keeps only the newest playback sample in a volatile field; allows answers yes only for a fresh,
 * ready sample of the same id with either a deep buffer or enough throughput.
 */
package de.brasatra.hdsky.media

internal object PlaybackHealthGate {
    private data class Sample(
        val id: String,
        val at: Long,
        val ready: Boolean,
        val ahead: Long,
        val network: Long,
        val source: Int,
    )

    @Volatile
    private var latest: Sample? = null

    fun sample(id: String, at: Long, ready: Boolean, ahead: Long, network: Long, source: Int) {
        latest = Sample(id, at, ready, ahead, network, source)
    }

    fun allows(id: String, now: Long): Boolean {
        val value = latest ?: return false
        // A stale report counts as no signal.
        if (value.id != id || now - value.at !in 0..5_000 || !value.ready) return false
        val plentyBank = value.ahead >= 10_000L
        // For example, source 4000 gives 4000 * 3 / 2 = 6000, so network must exceed 6000 while
        // ahead is at least 2000.
        val liveThroughput = value.ahead >= 2_000L && value.source > 0 &&
            value.network > value.source.toLong() * 3 / 2
        return plentyBank || liveThroughput
    }
}
