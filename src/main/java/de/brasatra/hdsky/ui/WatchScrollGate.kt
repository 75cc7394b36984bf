/*
 * Tracks which keys are scrolling; busy stays true while any key scrolls and for 220 ms after the
 * last one stops.
 */
package de.brasatra.hdsky.ui

import android.os.SystemClock

object WatchScrollGate {
    private val active = linkedSetOf<Any>()
    private var quietUntil = 0L

    var onBusy: (() -> Unit)? = null

    val busy: Boolean
        get() = active.isNotEmpty() || SystemClock.elapsedRealtime() < quietUntil

    /**
     * onBusy fires on every scrolling update, even for an already active key.
     */
    fun update(key: Any, scrolling: Boolean) {
        if (scrolling) {
            active.add(key)
            onBusy?.invoke()
        } else if (active.remove(key)) {
            // Stay busy for a short moment after the last scroll ends.
            quietUntil = SystemClock.elapsedRealtime() + 220L
        }
    }
}
