/*
 * Exposes refreshWallet as a no-argument callback bound to this view model.
 */
package de.brasatra.hdsky.ui

fun PortalViewModel.refreshWalletRef(): () -> Unit = this::refreshWallet
