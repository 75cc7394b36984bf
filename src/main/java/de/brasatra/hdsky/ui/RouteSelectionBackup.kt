/*
 * Triggers the cloud support backup through a no-argument callback.
 */
package de.brasatra.hdsky.ui

internal class RouteSelectionBackup(private val model: EmbyViewModel) : () -> Unit {
    override fun invoke() {
        model.cloudSupport.backup()
    }
}
