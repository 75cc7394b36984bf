/*
 * Callback that sets the shared menu bounds to null.
 */
package de.brasatra.hdsky.ui

private class ClearMenuBounds(
    private val state: FloatingMenuState
) : Function0<Unit> {

    override fun invoke() {
        state.menuBounds = null
    }
}
