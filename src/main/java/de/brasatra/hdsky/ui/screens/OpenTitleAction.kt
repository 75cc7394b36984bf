/*
 * Binds one title to the open callback, giving a no-argument click handler that passes that title
 * on.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalTitle

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class OpenTitleAction(
    private val onOpen: (ExternalTitle) -> Unit,
    private val item: ExternalTitle,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(item)
    }
}
