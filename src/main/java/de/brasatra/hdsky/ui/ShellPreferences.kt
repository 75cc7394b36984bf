/*
 * Holds one immutable snapshot of the shell settings; the defaults match the fallbacks the store
 * uses.
 */
package de.brasatra.hdsky.ui

data class ShellPreferences(
    val navigation: NavigationStyle = NavigationStyle.BOTTOM,
    val anchor: MenuAnchor = MenuAnchor(),
    val playbackMiniApp: Boolean = true,
    val chatGameNotices: Boolean = true,
    val iconStyle: FloatingIconStyle = FloatingIconStyle.CAT
)
