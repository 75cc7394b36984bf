/*
 * Renders HomeWatchSection from a captured Emby state and sends each of its three callbacks to the
 * WATCH tab. Each callback first sets homeVideoRequested. It then drives both embyViewModel and
 * the portal ViewModel. The label comes from the external vault state, read when the content is
 * composed.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.HomeWatchSection
import de.brasatra.hdsky.ui.screens.MultiEmbyFeed

internal class MainShellHomeContent(
    private val embyState: EmbyUiState,
    private val multiFeed: MultiEmbyFeed?,
    private val externalState: State<ExternalVaultUi>,
    private val embyMusicLibraryEnabled: Boolean,
    private val embyViewModel: EmbyViewModel,
    private val viewModel: PortalViewModel,
    private val homeVideoRequested: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        run {
            HomeWatchSection(
                embyState,
                {
                    // The flag is true only when the user is logged in and the music library is
                    // enabled. For example, loggedIn false gives false even with music on.
                    homeVideoRequested.value = embyState.loggedIn && embyMusicLibraryEnabled
                    embyViewModel.resetVideoNavigation()
                    viewModel.selectTab(AppTab.WATCH)
                },
                { item: EmbyMediaItem ->
                    homeVideoRequested.value = embyMusicLibraryEnabled
                    // Unlike the first callback, this flag ignores loggedIn. The tab also switches
                    // before the item is resumed, whereas the first callback resets navigation
                    // before switching.
                    viewModel.selectTab(AppTab.WATCH)
                    embyViewModel.resumeItem(item)
                },
                { item: EmbyMediaItem ->
                    homeVideoRequested.value = embyMusicLibraryEnabled
                    viewModel.selectTab(AppTab.WATCH)
                    // The order matches the resume callback: set the flag, switch the tab, then
                    // open the chosen item.
                    embyViewModel.openItem(item)
                },
                externalState.value.builtInLabel, multiFeed)
        }
    }
}
