package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalEmbyMedia
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.ui.ExternalVaultUi

/** The external Emby servers of the vault as the WATCH tab shows them, with the opener of their pages. */
class ExternalShelves(
    val state: ExternalVaultUi,
    val media: ExternalEmbyMedia,
    val routes: ExternalRouteStore,
    val onOpen: (ExternalMediaPageTarget) -> Unit,
) {
    val uid: Long get() = state.uid

    /** The address of the server's selected route, null for its own address. */
    fun routeUrl(account: ExternalEmbyAccount): String? = routes.active(uid, account)?.url
}
