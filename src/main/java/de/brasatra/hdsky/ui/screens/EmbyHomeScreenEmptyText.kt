/*
 * Chooses the empty-list message for the Emby home screen from the UI state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted

internal class EmbyHomeScreenEmptyText(private val state: EmbyUiState) {
    @Composable
    operator fun invoke() {
    // The checks run in a fixed order: a failed search beats search mode, and search mode beats a
    // filter that differs from a fresh EmbyLibraryFilter().
    Text(text = if (state.searchStatus == "failed") "搜索读取失败，可重试或修改关键词。" else if (state.searchMode) "没有匹配的媒体，可修改关键词或清除筛选。" else if (state.libraryFilter != EmbyLibraryFilter()) "当前筛选没有匹配内容。" else "没有可显示的媒体库。", modifier = Modifier.padding(16.dp), color = HDSkyMuted)
    }
}
