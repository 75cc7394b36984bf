/*
 * Forwards an error message to the view model's showError.
 */
package de.brasatra.hdsky.ui

internal class RouteSelectionError(private val model: EmbyViewModel) : (String) -> Unit {
    override fun invoke(message: String) = model.showError(message)
}
