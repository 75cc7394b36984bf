/*
 * Exposes startTelegramLogin as a no-argument callback bound to this view model.
 */
package de.brasatra.hdsky.ui

fun PortalViewModel.startTelegramLoginRef(): () -> Unit = this::startTelegramLogin
