/*
 * Provides a no-op callback object that can stand wherever a () -> Unit is required.
 */
package de.brasatra.hdsky.ui.screens

private object GamesScreenEmptyCallback3 : () -> Unit {

    override fun invoke(): Unit {
    }
}
