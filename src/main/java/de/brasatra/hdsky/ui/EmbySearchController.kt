/*
 * Runs a text search in two stages: it first shows matches filtered from the library sections
 * already in the shared UI state, then replaces them with api results from a launched coroutine.
 * Each search bumps a generation counter through cancel. A response is applied only if that
 * counter, the session and search mode are unchanged, so a superseded request cannot overwrite
 * newer state. On failure the local matches stay and an error is shown.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbySearchHistoryStore
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EmbySearchController(
  private val api: EmbyApi,
  private val scope: CoroutineScope,
  private val state: MutableStateFlow<EmbyUiState>,
  private val history: EmbySearchHistoryStore,
  private val session: () -> EmbySession?,
) {
  /**
   * Incremented by every cancel; a running search captured the old value, so its results are
   * dropped.
   */
  private var generation = 0L
  private var job: Job? = null

  fun cancel() {
    generation++
    job?.cancel()
    job = null
    state.update { current ->
      if (current.searchStatus == "loading") current.copy(searchStatus = "cancelled", loading = false) else current
    }
  }

  fun search() {
    val requestSession = session() ?: return
    val query = state.value.searchQuery.trim()
    if (query.isBlank()) return
    // Runs before generation is read, so the captured request already includes this search's
    // increment; it also stops the previous job.
    cancel()
    val request = generation
    val librarySnapshot = state.value.librarySections
      .flatMap { it.items }
      .distinctBy { it.id }
    val localMatches = librarySnapshot.filter { item ->
      item.name.contains(query, ignoreCase = true) || item.seriesName.contains(query, ignoreCase = true)
    }
    val updatedHistory = history.add(query)
    state.update {
      it.copy(
        searchQuery = query,
        submittedSearchQuery = query,
        homeSections = buildEmbyHomeSections(localMatches, it.sortMode, it.libraryFilter),
        items = localMatches,
        searchStatus = "loading",
        searchHistory = updatedHistory,
        searchMode = true,
        loading = true,
        error = null,
      )
    }
    job = scope.launch {
      try {
        val response = api.search(requestSession, query)
        val snapshot = state.value
        // Built off the main thread from the sort mode and filter read just before.
        val sections = withContext(Dispatchers.Default) {
          buildEmbyHomeSections(response, snapshot.sortMode, snapshot.libraryFilter)
        }
        if (!isCurrentSearch(request, requestSession)) return@launch
        state.update {
          it.copy(
            items = response,
            homeSections = sections,
            searchStatus = "success",
            loading = false,
          )
        }
      } catch (error: CancellationException) {
        // Rethrown so a cancelled job ends instead of being reported as a failed search.
        throw error
      } catch (_: Throwable) {
        if (!isCurrentSearch(request, requestSession)) return@launch
        state.update {
          it.copy(searchStatus = "failed", loading = false, error = "搜索失败，已保留本地结果。请重试。")
        }
      }
    }
  }

  // A result only applies if no newer search started, the session is unchanged and search mode is still active.
  private fun isCurrentSearch(request: Long, owner: EmbySession): Boolean =
    generation == request && session() == owner && state.value.searchMode
}
