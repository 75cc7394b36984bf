/*
 * Click handler that binds one hero to the open callback; invoking it passes that hero's item to
 * onOpen.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.EmbyHero
import de.brasatra.hdsky.model.EmbyMediaItem

internal class OpenHeroAction(
    private val onOpen: (EmbyMediaItem) -> Unit,
    private val hero: EmbyHero,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(hero.item)
    }
}
