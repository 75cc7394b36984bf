/*
 * Exposes submitCode as a no-argument callback bound to this view model.
 */
package de.brasatra.hdsky.ui

fun PortalViewModel.submitCodeRef(): () -> Unit = this::submitCode
