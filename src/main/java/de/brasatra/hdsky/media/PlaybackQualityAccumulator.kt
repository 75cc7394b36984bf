/*
 * Callers report seeks through seek and playback state through periodic sample calls. A stall
 * counts only after a first frame was shown while play was wanted, and only outside a seek. Each
 * stall adds one to rebufferCount when it starts and its length to rebufferMs when it ends.
 */
package de.brasatra.hdsky.media

/**
 * Folds periodic playback state samples into rebuffer statistics without counting seek
 * buffering as playback starvation.
 */
internal class PlaybackQualityAccumulator(private val startedAt: Long) {
    private var ready = false
    private var seeking = false
    private var bufferingAt: Long? = null
    var rebufferCount = 0
        private set
    var rebufferMs = 0L
        private set
    var peakHeapMiB = 0L
        private set

    fun seek() {
        seeking = true
        bufferingAt = null
    }

    fun sample(now: Long, buffering: Boolean, wantsPlay: Boolean, firstFrame: Boolean, heapBytes: Long) {
        peakHeapMiB = maxOf(peakHeapMiB, heapBytes / (1024 * 1024))
        if (!buffering) seeking = false // also clears after a dropped post-seek buffering pulse
        if (!buffering && wantsPlay && firstFrame) ready = true
        val starved = buffering && wantsPlay && ready && !seeking
        // bufferingAt marks an open stall, so consecutive starved samples count once.
        if (starved && bufferingAt == null) {
            rebufferCount++
            bufferingAt = now
        }
        if (!starved) bufferingAt?.let {
            rebufferMs += (now - it).coerceAtLeast(0); bufferingAt = null
        }
    }

    fun duration(now: Long) = (now - startedAt).coerceAtLeast(0)
    /**
     * Adds any still-open stall, e.g. 3000 stored plus a stall open since 9000 at now 10000 gives
     * 4000.
     */
    fun totalRebufferMs(now: Long) =
        rebufferMs + bufferingAt?.let { (now - it).coerceAtLeast(0) }.orZero()

    private fun Long?.orZero(): Long = this ?: 0L
}
