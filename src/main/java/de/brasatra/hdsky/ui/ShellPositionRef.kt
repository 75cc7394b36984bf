/*
 * Callback storing the given menu anchor as the shell position in the preference store.
 */
package de.brasatra.hdsky.ui

internal class ShellPositionRef(
    private val shellStore: ShellPreferenceStore,
) : (MenuAnchor) -> Unit {
    override fun invoke(anchor: MenuAnchor) = shellStore.position(anchor)
}
