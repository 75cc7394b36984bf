/*
 * Hands page keys to two fetching coroutines through a filled, closed channel and collects their
 * results on the caller, saving successes one at a time in arrival order.
 */
package de.brasatra.hdsky.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

// Fetches pages with two concurrent workers and saves each one as it arrives;
// the first fetch failure is rethrown once every page has been handled.
suspend fun <K, V> downloadCatalogPages(
    pages: List<K>,
    fetch: suspend (K) -> V,
    save: suspend (K, V) -> Unit,
) = coroutineScope {
    val pageChannel = Channel<K>(Channel.UNLIMITED)
    // Unlimited capacity lets every trySend succeed; closing afterwards ends each worker's loop
    // once the queue drains.
    pages.forEach { pageChannel.trySend(it).getOrThrow() }
    pageChannel.close()
    val resultChannel = Channel<Pair<K, Result<V>>>(2)
    repeat(2) {
        launch {
            for (page in pageChannel) {
                val result = try {
                    Result.success(fetch(page))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is never recorded as a page failure.
                    throw e
                } catch (e: Exception) {
                    Result.failure<V>(e)
                }
                resultChannel.send(page to result)
            }
        }
    }
    var failure: Throwable? = null
    // Each page sends exactly one result, so this drains them all; an empty list receives none.
    repeat(pages.size) {
        val (page, result) = resultChannel.receive()
        val error = result.exceptionOrNull()
        if (error == null) {
            save(page, result.getOrThrow())
        } else if (failure == null) {
            failure = error
        }
    }
    failure?.let { throw it }
}
