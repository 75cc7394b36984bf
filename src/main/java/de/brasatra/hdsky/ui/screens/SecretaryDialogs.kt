/*
 * Builds the Compose dialogs for the secretary feature: a paged life-archive dialog and a drop
 * dialog, both passing a LazyListScope builder to one shared full-width dialog shell. Item order
 * in each builder decides the on-screen order. Shared helpers render bordered section cards, the
 * feedback and confirm row, a status line for a life, and localized attribute text.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.brasatra.hdsky.model.SecretaryDrop
import de.brasatra.hdsky.model.SecretaryLife
import de.brasatra.hdsky.model.secretaryAttributeNames
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SecretaryUiState
import de.brasatra.hdsky.ui.SecretaryViewModel

@Composable
internal fun SecretaryLifeDialog(
    life: SecretaryLife,
    state: SecretaryUiState,
    model: SecretaryViewModel,
    refreshWallet: () -> Unit,
    close: () -> Unit,
) {
    // Remembered per lifeId, so opening a different life resets the page to its initial value,
    // while rememberSaveable keeps the current page across configuration changes.
    var page by rememberSaveable(life.lifeId) { mutableStateOf(initialSecretaryLifePage()) }
    SecretaryDialog(title = "小秘 · 人生档案", close = close, contentKey = page.name) {
        item { lifeHeader(life) }
        item(key = "life-navigation") { lifeNavigation(page) { page = it } }
        if (page == SecretaryLifePage.OVERVIEW) item { lifeOverview(life) }
        if (page == SecretaryLifePage.OVERVIEW) {
            item { lifeOverviewDetails(state, life, model) }
        }
        // The story, attributes and timeline blocks use page.includes rather than equality, so
        // whether one page shows several of these blocks depends on that method.
        if (page.includes(SecretaryLifePage.STORY)) {
            item { lifeStory(life, state, model, refreshWallet) }
        }
        if (page.includes(SecretaryLifePage.ATTRIBUTES)) {
            item { attributesHeader() }
            // Sorting by key gives a stable, alphabetical row order, and map keys are unique,
            // which keeps the item keys below unique.
            val attrs = life.attributes.toSortedMap().entries.toList()
            items(attrs, key = { it.key }) { entry ->
                attributeRow(entry)
            }
        }
        if (page.includes(SecretaryLifePage.TIMELINE)) {
            item { timelineHeader() }
            // The note appears only once loading has finished and the chapter list is null or
            // empty, so no empty-state note shows while the archive is still loading.
            if (!state.loadingArchive && state.archive?.chapters.isNullOrEmpty()) {
                item { noChaptersNote() }
            }
            // Newest chapter first
            val chapters = state.archive?.chapters?.reversed().orEmpty()
            // Compose requires item keys to be unique within the list, so chapter ids must not
            // repeat.
            items(chapters, key = { it.id }) { chapter ->
                chapterRow(chapter)
            }
        }
    }
}

@Composable
internal fun SecretaryDropDialog(
    drop: SecretaryDrop,
    active: Boolean,
    state: SecretaryUiState,
    model: SecretaryViewModel,
    refreshWallet: () -> Unit,
    close: () -> Unit,
) {
    SecretaryDialog(title = drop.title, close = close) {
        item { dropHeader(drop, active, state, model, refreshWallet) }
        // Pairs buttons into rows of two; with an odd count the last row holds one button, e.g. 5
        // buttons give rows of 2, 2 and 1.
        val rows = drop.buttons.chunked(2)
        // These rows and the result rows below have no keys, so Compose tracks them by position.
        items(rows) { row ->
            buttonRow(row, state, drop, active, model, refreshWallet)
        }
        item { dropResultsHeader() }
        val results = drop.myResults
        items(results) { result -> myResultRow(result) }
        item { dropFooter() }
    }
}

@Composable
private fun SecretaryDialog(title: String, close: () -> Unit, navigation: @Composable () -> Unit = {}, contentKey: String = "", content: LazyListScope.() -> Unit) {
    // Turning off the platform default width lets the surface fill the screen width minus 12 dp on
    // each side, at 94% of the height.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.94f).padding(horizontal = 12.dp),
            shape = RoundedCornerShape(22.dp),
            color = HDSkyBackground,
        ) { secretaryDialogBody(navigation, contentKey, content, title, close) }
    }
}

@Composable
internal fun SecretarySection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = HDSkyPanel, border = BorderStroke(1.dp, HDSkyLine)) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = HDSkyText, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun SecretaryFeedback(state: SecretaryUiState, model: SecretaryViewModel, refreshWallet: () -> Unit) {
    // A blank message shows nothing, and the confirm button appears only while the state asks for
    // confirmation.
    if (state.message.isNotBlank()) Text(state.message, color = HDSkyCyan, fontSize = 12.sp)
    if (state.needsConfirmation) TextButton(onClick = { model.confirm(refreshWallet) }) { confirmLabel() }
}

/**
 * Branch order matters: the ended, settling and waiting statuses win over a cast vote, and a vote
 * wins over the deadline. Minutes use integer division, so 150_000 ms left shows 2 and 59_999 ms
 * shows 0.
 */
internal fun lifeStatus(life: SecretaryLife, now: Long): String = when {
    life.status == "ended" -> "人生已落幕"
    life.status == "settling" -> "等待服务器公布结果"
    life.status == "waiting" -> "等待下一章"
    life.myVote != null -> "本章已选择"
    life.expiresAtMs <= now -> "投票已截止"
    else -> "距离截止 ${(life.expiresAtMs - now) / 60_000} 分钟"
}

// Longer attribute keys are replaced first so that shorter keys inside them are not hit early
internal fun localizeSecretaryAttributes(text: String): String {
    var result = text
    // Replacements run one after another on the growing result, so a later key can also match text
    // that an earlier replacement inserted. sortedByDescending is stable, so keys of equal length
    // keep the map's order.
    secretaryAttributeNames.entries.sortedByDescending { it.key.length }.forEach { (key, value) -> result = result.replace(key, value) }
    return result
}
