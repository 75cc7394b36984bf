/*
 * Fills a lazy list with search results once a query has been submitted. For each account, in
 * feed.accounts order, it adds one header item keyed by the account id, then that account's hits
 * keyed by their item keys. The header text comes from searchAccountContent. Each hit is a text
 * button that dismisses and then opens the hit without playback, reading results and failures from
 * the snapshot maps passed in.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.brasatra.hdsky.data.external.ExternalEmbyAccount
import de.brasatra.hdsky.data.external.FeedItem

/**
 * Per-account result blocks: a header row, then the account's hits. Renders nothing
 * until a query has been submitted.
 */
internal class MultiEmbySearchContent(
    private val feed: MultiEmbyFeed,
    private val submitted: MutableState<String>,
    private val results: SnapshotStateMap<String, List<FeedItem>>,
    private val failures: SnapshotStateMap<String, Boolean>,
    private val dismiss: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        if (this@MultiEmbySearchContent.submitted.value.isBlank()) {
            return
        }
        val accounts = this@MultiEmbySearchContent.feed.accounts.iterator();
        while (accounts.hasNext()) {
            val account = accounts.next()
            // A missing entry means the account has no stored hits yet, so it adds zero hit items
            // and the header reads as searching unless a failure is recorded.
            val list = results[account.id];
            lazyColumn.item(
                key = account.id,
                content = searchAccountContent(account, failures, list),
            )
            val items = list ?: emptyList()
            lazyColumn.items(
                count = items.size,
                key = if (searchItemKey != null) {
                    {
                        i: Int ->
                        searchItemKey(items[i])
                    }
                } else {
                    null
                },
                contentType = {
                    i: Int ->
                    NullContentType(items[i])
                },
                itemContent = {
                    i: Int ->
                    val item = items[i]
                    TextButton(
                        onClick = searchItemClick(dismiss, this@MultiEmbySearchContent.feed, item),
                        content = searchItemLabel(item),
                    )
                },
            )
        }
    }
}

/** Header of one server's hits: searching, failed, or the number of hits. */
private fun searchAccountContent(
    account: ExternalEmbyAccount,
    failures: SnapshotStateMap<String, Boolean>,
    list: List<FeedItem>?,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        when {
            // Failure is checked first, so a failed account reads as failed even though its list
            // is null.
            failures[account.id] == true -> "${account.label} · 搜索失败"
            list == null -> "${account.label} · 搜索中…"
            else -> "${account.label} · ${list.size} 个结果"
        },
    )
}

private val searchItemKey: ((FeedItem) -> Any)? = { it.key }

private fun searchItemClick(dismiss: () -> Unit, feed: MultiEmbyFeed, item: FeedItem): () -> Unit = {
    dismiss()
    feed.open(item, false)
}

private fun searchItemLabel(item: FeedItem): @Composable RowScope.() -> Unit = { Text(item.item.name) }
