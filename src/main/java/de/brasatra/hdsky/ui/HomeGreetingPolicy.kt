/*
 * The home greeting shows only on the HOME tab without game focus; the mini app also needs no
 * visible player and no picture-in-picture.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

internal fun showHomeGreeting(tab: AppTab, gameFocused: Boolean): Boolean =
    tab == AppTab.HOME && !gameFocused

internal fun showHomeMiniApp(
    tab: AppTab,
    gameFocused: Boolean,
    playerVisible: Boolean,
    inPictureInPictureMode: Boolean,
) = showHomeGreeting(tab, gameFocused) && !playerVisible && !inPictureInPictureMode
