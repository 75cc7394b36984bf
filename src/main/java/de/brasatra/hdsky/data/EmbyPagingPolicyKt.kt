/*
 * Paging continues only while pages bring new items below any known total.
 */
@file:JvmName("EmbyPagingPolicyKt")

package de.brasatra.hdsky.data

fun continueEmbyPage(received: Int, nextOffset: Int, total: Int?, added: Int): Boolean =
    received > 0 && added > 0 && (total == null || nextOffset < total)
