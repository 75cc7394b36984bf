/*
 * Wraps the view model's binding lookup as a Function2 value for callers that expect one.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

import kotlin.jvm.functions.Function2

internal class ExternalEmbyVaultMedia(private val receiver: ExternalEmbyVaultViewModel) :
    Function2<Long, String, EmbySession?> {
    /**
     * A null result from binding is returned as is.
     */
    override fun invoke(uid: Long, accountId: String): EmbySession? =
        receiver.binding(uid, accountId)
}
