/*
 * Exposes the view model's changeUid as a bound no-argument callback.
 */
package de.brasatra.hdsky.ui

fun PortalViewModel.changeUidRef(): () -> Unit = this::changeUid
