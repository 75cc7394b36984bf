package de.brasatra.hdsky.ui

/** Triggers a cloud backup with default options for the route switcher. */
internal class EmbyRouteSwitcherBackup(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    /**
     * Passes no credential, unlike the login backup, which passes the typed password.
     */
    override fun invoke() = viewModel.cloudSupport.backup()
}
