/*
 * Switches one external media page between the library list and the page of a single title. While
 * current is null the library is shown, and opening a title there writes it into current, so the
 * next composition shows that title's page. Back is passed to both pages.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.ExternalMediaRef
import de.brasatra.hdsky.data.external.ExternalRouteStore
import de.brasatra.hdsky.data.external.ExternalTitle
import de.brasatra.hdsky.data.external.ExternalViewing
import de.brasatra.hdsky.model.EmbyPlayerPreferences

private class ExternalMediaPageContent(
    private val shelves: ExternalShelves,
    private val target: ExternalMediaPageTarget,
    private val routes: ExternalRouteStore,
    private val grid: LazyListState,
    private val current: MutableState<ExternalTitle?>,
    private val back: () -> Unit,
    private val viewing: ExternalViewing,
    private val builtIn: ExternalEmbyAccount,
    private val preferences: EmbyPlayerPreferences,
    private val openRoutes: (ExternalEmbyAccount?) -> Unit,
) {

    @Composable
    operator fun invoke() {
        val selected = current.value
        if (selected == null) {
            // The open callback only sets current; the switch to the title page happens on
            // recomposition.
            ExternalLibraryPage(shelves, target, routes, grid, { current.value = it }, back)
        } else {
            // The title page gets the target's server together with the chosen title, plus the
            // target's autoplay, resume and initial format and episode settings.
            ExternalWorkPage(
                shelves,
                ExternalMediaRef(target.server, selected),
                viewing,
                routes,
                builtIn,
                preferences,
                target.autoplay,
                target.resumeAutoplay,
                target.initialFormat,
                target.initialEpisode,
                openRoutes,
                back,
            )
        }
    }
}
