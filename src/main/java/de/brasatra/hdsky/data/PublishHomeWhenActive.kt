/*
 * Calls publish with the home only while active() returns true.
 */
package de.brasatra.hdsky.data

internal suspend fun publishHomeWhenActive(
    active: () -> Boolean,
    publish: (EmbyCatalogHome) -> Unit,
    home: EmbyCatalogHome,
) {
    if (active()) publish(home)
}
