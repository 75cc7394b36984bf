/*
 * Returns the id of the hero item at a list index; an out-of-range index throws.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.EmbyHero

internal class HeroIdLookup(private val heroes: List<EmbyHero>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = heroes[index].item.id
}
