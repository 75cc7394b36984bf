/*
 * Renders the site resource browser as one lazy list: tab content, a header, a collapsible
 * category filter, then a login prompt, a spinner, or an empty notice, otherwise torrent groups
 * followed by a pager. The main composable holds only local UI state: the scroll position, whether
 * the floating compact search shows, which groups are expanded, and whether the category-order
 * dialog is open. Every data change goes out through the caller's callbacks. The scroll position
 * drives the compact search overlay. A change of query, category or page resets the scroll, the
 * overlay and the expanded groups. Category order is edited on a draft copy in a dialog and
 * reaches onSaveCategoryOrder only when saved.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.SiteResourceCategory
import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent
import de.brasatra.hdsky.model.groupSiteTorrents
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText

@Composable
fun SiteResourcesScrollableContent(
    state: SiteResourcesUiState,
    topContent: @Composable () -> Unit,
    header: @Composable (Boolean) -> Unit,
    compactSearch: @Composable () -> Unit,
    onSelectCategory: (Int) -> Unit,
    onSaveCategoryOrder: (List<Int>) -> Unit,
    onResetCategoryOrder: () -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onResolvePoster: (SiteTorrent) -> Unit,
    onOpenDetail: (SiteTorrent) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleGroupSelection: (List<Long>) -> Unit,
    onOpenLogin: () -> Unit
) {
    // The same list state feeds the LazyColumn, the scroll watcher that toggles the overlay, and
    // the reset effect that jumps back to the top.
    val listState = rememberLazyListState()
    var showCompactSearch by remember { mutableStateOf(false) }
    // Holds the keys of expanded groups. It is passed to every SiteResourceGroup and replaced
    // through its callback, so expansion survives scrolling items off screen until the next reset.
    var expandedGroupKeys by remember { mutableStateOf(setOf<String>()) }
    var showCategorySortDialog by remember { mutableStateOf(false) }
    // Regrouping runs only when state.items changes by equality, not on every recomposition caused
    // by overlay or dialog toggles.
    val grouped = remember(state.items) { groupSiteTorrents(state.items) }

    // Toggles the compact search bar from the list's scroll position.
    LaunchedEffect(listState) {
        // Tracks the lowest combined offset seen since the overlay last hid. Moving down past this
        // anchor is what reveals the overlay.
        var compactSearchAnchorOffset = 0
        // Folds the item index and pixel offset into one growing number. For example, item 0
        // scrolled 450px gives 450, and item 1 at 0px gives 10000. The ordering holds while a
        // single item scrolls less than 10,000px.
        snapshotFlow {
            listState.firstVisibleItemIndex * 10_000 + listState.firstVisibleItemScrollOffset
        }.collect { offset ->
            if (offset > 600) {
                showCompactSearch = false
                compactSearchAnchorOffset = offset
                return@collect
            }
            if (!showCompactSearch && offset > compactSearchAnchorOffset) {
                showCompactSearch = true
            } else if (offset < compactSearchAnchorOffset) {
                compactSearchAnchorOffset = offset
            }
        }
    }

    // Keyed on query, category and page, so a new search or page starts at the top with the
    // overlay hidden and every group collapsed. scrollToItem suspends until the jump is done.
    LaunchedEffect(state.query, state.selectedCategoryId, state.page) {
        listState.scrollToItem(0)
        showCompactSearch = false
        expandedGroupKeys = emptySet()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Fixed string keys keep these items' identity stable when the items below them appear
            // or vanish.
            item(key = "resource-sub-page-tabs") {
                topContent()
            }
            item(key = "site-resource-header") {
                // The header is told whether the floating compact search is showing, so it can
                // adapt to it.
                header(showCompactSearch)
            }
            // The category filter shows only when a session exists, even if items are already
            // loaded.
            if (state.sessionAvailable) {
                item(key = "site-resource-categories") {
                    CategoryRow(
                        categories = state.categories,
                        selectedId = state.selectedCategoryId ?: 0,
                        onSelect = onSelectCategory,
                        onOpenSort = { showCategorySortDialog = true }
                    )
                }
            }
            // Without a session and with nothing loaded, only the login card is shown.
            // return@LazyColumn stops adding items, so no pager appears. If items exist without a
            // session, they are still listed.
            if (!state.sessionAvailable && state.items.isEmpty()) {
                item(key = "site-resource-login") {
                    SiteLoginCard(onOpenLogin = onOpenLogin)
                }
                return@LazyColumn
            }
            // The spinner replaces the list only on a load with no items. During a reload with
            // items present, the old items stay visible.
            if (state.loading && state.items.isEmpty()) {
                item(key = "site-resource-loading") {
                    LoadingCard()
                }
                return@LazyColumn
            }
            // The empty notice does not return early, so the pager item is still added after it.
            if (state.items.isEmpty()) {
                item(key = "site-resource-empty") {
                    EmptyCard("没有匹配结果", "换个关键词或分类，快速找到想要的资源。")
                }
            }
            // Each group becomes one list item keyed by its group key. These keys must be
            // distinct, because LazyColumn rejects duplicate keys.
            grouped.forEach { group ->
                item(key = "site-resource-group-${group.key}") {
                    SiteResourceGroup(
                        group = group,
                        state = state,
                        onOpenDetail = onOpenDetail,
                        onToggleSelection = onToggleSelection,
                        onToggleGroupSelection = onToggleGroupSelection,
                        onResolvePoster = onResolvePoster,
                        expandedGroupKeys = expandedGroupKeys,
                        onExpandedGroupKeysChange = { expandedGroupKeys = it }
                    )
                }
            }
            item(key = "site-resource-pager") {
                SiteResourcesPager(
                    state = state,
                    onPreviousPage = onPreviousPage,
                    onNextPage = onNextPage
                )
            }
        }

        // Placed after the list inside the Box, so the faded compact search bar draws on top of
        // the list, pinned to its top edge.
        AnimatedVisibility(
            visible = showCompactSearch,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = HDSkyPanel,
                shadowElevation = 6.dp
            ) {
                compactSearch()
            }
        }
    }

    // The dialog sits outside the list and opens only when categories exist, so it never shows an
    // empty reorder list.
    if (showCategorySortDialog && state.categories.isNotEmpty()) {
        CategoryOrderDialog(
            categories = state.categories,
            onDismiss = { showCategorySortDialog = false },
            onSave = {
                onSaveCategoryOrder(it)
                showCategorySortDialog = false
            },
            onReset = onResetCategoryOrder
        )
    }
}

/**
 * Shows a collapsible summary of the current category filter. When expanded, it shows a horizontal
 * strip of chips plus a button that opens the sort dialog.
 */
@Composable
internal fun CategoryRow(
    categories: List<SiteResourceCategory>,
    selectedId: Int,
    onSelect: (Int) -> Unit,
    onOpenSort: () -> Unit
) {
    // With no categories, nothing is drawn, not even the summary header.
    if (categories.isEmpty()) return

    // The expanded flag is local to this row, so a new search does not collapse it.
    var expanded by remember { mutableStateOf(false) }
    // Id 0 stands for the "all" choice. It, or any id not in the list, falls back to the "全部"
    // label.
    val selectedLabel = categories.firstOrNull { it.id == selectedId }?.name ?: "全部"

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        color = HDSkyPanel.copy(alpha = 0.72f),
        border = BorderStroke(1.dp, HDSkyLine.copy(alpha = 0.72f))
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text("分类筛选", color = HDSkyText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("当前：$selectedLabel · ${categories.size} 个分类", color = HDSkyMuted, fontSize = 10.sp)
                }
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "收起分类筛选" else "展开分类筛选",
                    tint = HDSkyCyan
                )
            }

            if (expanded) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The synthetic "all" chip always comes first and selects id 0. The real
                    // categories follow in the order given, which is the saved custom order.
                    ResourceCategoryChip("全部", selectedId == 0) { onSelect(0) }
                    categories.forEach { category ->
                        ResourceCategoryChip(category.name, selectedId == category.id) {
                            onSelect(category.id)
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = onOpenSort) {
                        Text("分类排序", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped chip; the 999dp corner radius rounds the ends fully. Selection switches both the
 * border and the text to the cyan accent.
 */
@Composable
private fun ResourceCategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.18f) else HDSkyPanelSoft,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine)
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (selected) HDSkyCyan else HDSkyMuted,
            fontSize = 11.sp
        )
    }
}

@Composable
private fun CategoryOrderDialog(
    categories: List<SiteResourceCategory>,
    onDismiss: () -> Unit,
    onSave: (List<Int>) -> Unit,
    onReset: () -> Unit
) {
    // Moves edit this draft only. If the categories list passed in changes, for example after a
    // reset, the draft restarts from it and unsaved moves are lost.
    var draft by remember(categories) { mutableStateOf(categories) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onSave(draft.map { it.id }) }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onReset) { Text("默认顺序") }
        },
        title = { Text("分类排序") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("使用上下箭头调整顺序，保存后会在资源页长期保留。", color = HDSkyMuted, fontSize = 11.sp)
                draft.forEachIndexed { index, category ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = HDSkyPanelSoft,
                        border = BorderStroke(1.dp, HDSkyLine)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(category.name, modifier = Modifier.weight(1f), color = HDSkyText, fontSize = 12.sp)
                            IconButton(
                                enabled = index > 0,
                                onClick = {
                                    draft = draft.toMutableList().apply {
                                        // Moves the entry up one place. For [A,B,C] at index 2,
                                        // removing C gives [A,B], and inserting it at 1 gives
                                        // [A,C,B]. Assigning a new list triggers recomposition,
                                        // and enabled = index > 0 keeps index - 1 in range.
                                        add(index - 1, removeAt(index))
                                    }
                                }
                            ) {
                                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "上移")
                            }
                            IconButton(
                                enabled = index < draft.lastIndex,
                                onClick = {
                                    draft = draft.toMutableList().apply {
                                        // Moves the entry down one place. For [A,B,C] at index 0,
                                        // removing A gives [B,C], and inserting it at 1 gives
                                        // [B,A,C]. The enabled check keeps index + 1 within the
                                        // shortened list.
                                        add(index + 1, removeAt(index))
                                    }
                                }
                            ) {
                                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "下移")
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Reuses the empty-state card with a button that hands control to the caller's login flow.
 */
@Composable
private fun SiteLoginCard(onOpenLogin: () -> Unit) {
    EmptyCard(
        title = "先登录 HDSKY",
        subtitle = "站内资源需要 HDSKY Cookie 才能浏览和下载，登录过程会在官方页面完成。",
        action = {
            Button(onClick = onOpenLogin) {
                Text("去登录")
            }
        }
    )
}

@Composable
private fun LoadingCard() {
    // Centers a spinner in a padded full-width box, used only for the first load of an empty list.
    Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = HDSkyCyan)
    }
}

/**
 * A centered card with a title and subtitle. The optional action is drawn below them only when one
 * is supplied, as with the login button.
 */
@Composable
private fun EmptyCard(
    title: String,
    subtitle: String,
    action: @Composable (() -> Unit)? = null
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        shape = RoundedCornerShape(20.dp),
        color = HDSkyPanel,
        border = BorderStroke(1.dp, HDSkyLine)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = HDSkyText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = HDSkyMuted, fontSize = 12.sp)
            if (action != null) action()
        }
    }
}
