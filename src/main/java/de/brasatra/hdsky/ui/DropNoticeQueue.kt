/*
 * Shows random chat drops one at a time. Enqueue drops non-positive amounts and repeated event
 * keys, then queues the rest. Drain displays the next drop only while nothing is current and
 * reports it through onShown. Dismiss clears the current drop and advances the queue.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatRandomDrop

internal class DropNoticeQueue(
    private val show: (ChatRandomDrop?) -> Unit,
    private val onShown: (ChatRandomDrop) -> Unit,
) {
    private val pending = ArrayDeque<ChatRandomDrop>()
    private val seen = linkedSetOf<String>()
    private var current: ChatRandomDrop? = null

    fun enqueue(drop: ChatRandomDrop) {
        // Because seen.add returns false for a key already present, a repeated eventKey is
        // rejected before it reaches the queue.
        if (drop.amount <= 0 || !seen.add(drop.eventKey)) return
        // Forget the oldest key once the history grows too large
        if (seen.size > MAX_TRACKED_DROPS) {
            // The linked set keeps insertion order, so first() is the oldest key; adding the
            // 1001st key trims the set back to 1000.
            seen.remove(seen.first())
        }
        pending.addLast(drop)
        drain()
    }

    fun dismiss() {
        current = null
        show(null)
        drain()
    }

    fun reset() {
        // Clearing seen as well lets previously shown event keys be queued again.
        pending.clear()
        seen.clear()
        current = null
        show(null)
    }

    private fun drain() {
        if (current != null || pending.isEmpty()) return
        val drop = pending.removeFirst()
        current = drop
        show(drop)
        // show may have dismissed the notice again
        current?.let { onShown(it) }
    }

    companion object {
        private const val MAX_TRACKED_DROPS = 1_000
    }
}
