/*
 * Forwards a route switch request, with position, play flag and result callback, to the view
 * model's playbackRouteSwitcher.
 */
package de.brasatra.hdsky.ui

internal class RouteSwitchAction(
    private val viewModel: EmbyViewModel,
) : (String, Long, Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        route: String,
        position: Long,
        play: Boolean,
        result: (Boolean) -> Unit,
    ) {
        viewModel.playbackRouteSwitcher.switch(route, position, play, result)
    }
}
