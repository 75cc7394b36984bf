/*
 * Looks up a title that was already found on one server on another server for the same user. A
 * failed lookup gives null instead of an error, and cancellation is still passed on.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.data.external.ServerTitle

import java.util.concurrent.CancellationException

internal class ExternalWorkMatch(
    private val viewing: ExternalViewing,
    private val uid: Long,
    private val server: ExternalEmbyAccount,
    private val first: ServerTitle,
) {
    suspend operator fun invoke(): ServerTitle? = try {
        viewing.match(uid, server, first.item)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
