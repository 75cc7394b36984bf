/*
 * Renders the Emby screen by passing a fixed set of UI state, a server label, the unified
 * libraries object and callbacks to EmbyScreenContent. The class only holds its constructor values
 * and forwards them. Around the content it sets up a frosted-artwork Bitmap holder, which it
 * provides through LocalFrostedArtwork so that descendants can share one image slot. Content below
 * the provider can read and set the artwork for the current detail item. Changing the artwork
 * owner or the detail item id gives them a fresh, empty slot.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.LocalFrostedArtwork

/**
 * Every constructor value is forwarded unchanged and positionally to EmbyScreenContent. Several
 * callbacks share a type, such as onSelectRoute and onRemoveRoute, which are both (String) ->
 * Unit. Adding, removing or reordering a parameter here must therefore match EmbyScreenContent's
 * parameter order, or the compiler may accept swapped callbacks.
 */
internal class EmbyScreenLambda(
    private val state: EmbyUiState,
    private val onBackupCloud: () -> Unit,
    private val onDownloadCloud: () -> Unit,
    private val onAddRoute: (String, String) -> Unit,
    private val onSelectRoute: (String) -> Unit,
    private val onRemoveRoute: (String) -> Unit,
    private val onTestRoutes: () -> Unit,
    private val onGoBack: () -> Unit,
    private val onServerUrlChange: (String) -> Unit,
    private val onUsernameChange: (String) -> Unit,
    private val onPasswordChange: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val onPlayDetailItem: (EmbyMediaItem) -> Unit,
    private val onToggleFavorite: (EmbyMediaItem) -> Unit,
    private val onTogglePlayed: (EmbyMediaItem) -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelectSeason: (String) -> Unit,
    private val onEpisodePage: (Int) -> Unit,
    private val onCancelPending: (EmbyMediaItem, Boolean) -> Unit,
    private val onRestartItem: (EmbyMediaItem) -> Unit,
    private val serverLabel: String,
    private val externalVersions: @Composable (EmbyMediaItem, EmbyMediaItem) -> Unit,
    private val onSelectLibrary: (EmbyLibrary) -> Unit,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val onResumeItem: (EmbyMediaItem) -> Unit,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSearch: () -> Unit,
    private val onClearSearch: () -> Unit,
    private val onSetSortMode: (EmbySortMode) -> Unit,
    private val onSetLibraryFilter: (EmbyLibraryFilter) -> Unit,
    private val onSetLibraryVisibility: (String, Boolean) -> Unit,
    private val onMoveLibraryUp: (String) -> Unit,
    private val onMoveLibraryDown: (String) -> Unit,
    private val onResetLibrarySettings: () -> Unit,
    private val onRemoveRecent: (EmbyMediaItem) -> Unit,
    private val onRecentDetails: (EmbyMediaItem) -> Unit,
    private val unifiedLibraries: UnifiedWatchLibraries,
    private val onManageServerRoutes: () -> Unit,
) {
    // Because invoke is an operator, callers can render the screen by calling the instance like a
    // function. When artworkOwner changes, the key drops everything remembered inside, including
    // the artwork holder, and builds it again.
    @Composable
    operator fun invoke() {
        // The whole screen content is keyed by the artwork owner
        key(state.artworkOwner) {
            // A fresh artwork holder for every detail item
            val artworkState = remember(state.detailItem?.id) {
                // The slot starts empty and resets whenever the remember key changes. For example,
                // moving from detail id "42" to no detail (key null) and back to "42" creates a
                // new holder at each step, so the stored Bitmap is cleared each time.
                mutableStateOf<Bitmap?>(null)
            }
            // Descendants receive the MutableState itself rather than the Bitmap. They can read it
            // and assign a new image without this provider supplying a different value.
            CompositionLocalProvider(LocalFrostedArtwork provides artworkState) {
                // Arguments are positional and follow the constructor order exactly.
                EmbyScreenContent(
                    state,
                    onBackupCloud,
                    onDownloadCloud,
                    onAddRoute,
                    onSelectRoute,
                    onRemoveRoute,
                    onTestRoutes,
                    onGoBack,
                    onServerUrlChange,
                    onUsernameChange,
                    onPasswordChange,
                    onLogin,
                    onPlayDetailItem,
                    onToggleFavorite,
                    onTogglePlayed,
                    onRefresh,
                    onSelectSeason,
                    onEpisodePage,
                    onCancelPending,
                    onRestartItem,
                    serverLabel,
                    externalVersions,
                    onSelectLibrary,
                    onOpenItem,
                    onResumeItem,
                    onSearchQueryChange,
                    onSearch,
                    onClearSearch,
                    onSetSortMode,
                    onSetLibraryFilter,
                    onSetLibraryVisibility,
                    onMoveLibraryUp,
                    onMoveLibraryDown,
                    onResetLibrarySettings,
                    onRemoveRecent,
                    onRecentDetails,
                    unifiedLibraries,
                    onManageServerRoutes,
                )
            }
        }
    }
}
