package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.screens.HomeWatchSection
import de.brasatra.hdsky.ui.screens.MultiEmbyFeed

private class MainShellHomeContent(
    private val embyState: EmbyUiState,
    private val multiFeed: MultiEmbyFeed,
    private val externalState: State<ExternalVaultUi>,
    private val embyMusicLibraryEnabled: Boolean,
    private val embyViewModel: EmbyViewModel,
    private val viewModel: PortalViewModel,
    private val homeVideoRequested: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, `$changed`: Int) {
        sourceInformation(composer, "C251@13480L1000:PortalMainShell.kt#j8e7zg")
        // The body runs unless the changed bits report no changes and the composer allows
        // skipping. In that case the whole group is skipped.
        if (`$changed` and 0x000B != 0x0002 || !composer.skipping) {
            // This trace start is paired with the traceEventEnd after HomeWatchSection, so both
            // must stay on the same path.
            if (isTraceInProgress()) traceEventStart(1143694282, `$changed`, -1, "de.brasatra.hdsky.ui.MainShell.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PortalMainShell.kt:251)")
            HomeWatchSection(
                embyState,
                {
                    // The general watch action sets the request only when logged in and the music
                    // library is enabled. The item actions below check only the library flag.
                    homeVideoRequested.value = embyState.loggedIn && embyMusicLibraryEnabled
                    embyViewModel.resetVideoNavigation()
                    viewModel.selectTab(AppTab.WATCH)
                },
                { item: EmbyMediaItem ->
                    homeVideoRequested.value = embyMusicLibraryEnabled
                    viewModel.selectTab(AppTab.WATCH)
                    embyViewModel.resumeItem(item)
                },
                { item: EmbyMediaItem ->
                    homeVideoRequested.value = embyMusicLibraryEnabled
                    viewModel.selectTab(AppTab.WATCH)
                    embyViewModel.openItem(item)
                },
                externalState.value.builtInLabel, multiFeed, composer, 0x40008, 0)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
