/*
 * Flags another user's reply to us, preferring the server's isSelf flag over id lookup.
 */
package de.brasatra.hdsky.model

fun ChatMessage.repliesToSelf(knownOwnIds: Set<Long>): Boolean {
    if (isSelf) return false
    return replyTo?.let { reply ->
        reply.isSelf ?: (reply.id > 0L && reply.id in knownOwnIds)
    } == true
}
